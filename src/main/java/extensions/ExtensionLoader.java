/*
 * Reads the comma-separated class names in the extensions setting and makes and starts one
 * extension per name, each in its own class loader. It registers a shutdown hook that stops
 * whatever the shared ExtensionRegistry still holds. Each descriptor enters the registry before
 * its start runs. The priority of an extension comes from its position in the setting.
 */
package extensions;

import annotations.NotNull;

import app.config.ConfigReader;

import classloader.ExtensionClassLoader;

import com.google.common.base.Splitter;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

/**
 * Loads the extensions named in the {@code extensions} setting (comma-separated class names, none
 * by default) at start, each in its own {@link ExtensionClassLoader}, registers them in the
 * {@link ExtensionRegistry} and starts them; they are stopped when the node stops. An extension
 * that cannot be loaded or fails to start is logged and left out.
 */
@LazySingleton
public class ExtensionLoader {

    /**
     * Key read by extensionsSetting; a missing key means no extensions are loaded.
     */
    static final String EXTENSIONS = "extensions";

    private static final Logger log = LoggerFactory.getLogger(ExtensionLoader.class);

    private final @NotNull ConfigReader config;
    private final @NotNull ExtensionRegistry registry;
    private final @NotNull Injector injector;
    private final @NotNull ShutdownHookRegistry shutdownHooks;

    @Inject
    ExtensionLoader(final @NotNull ConfigReader config, final @NotNull ExtensionRegistry registry,
                    final @NotNull Injector injector, final @NotNull ShutdownHookRegistry shutdownHooks) {
        this.config = config;
        this.registry = registry;
        this.injector = injector;
        this.shutdownHooks = shutdownHooks;
    }

    public void start() {
        // Blanks around names and empty entries are dropped, so "a, b,,c" gives [a, b, c].
        final List<String> classNames = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(extensionsSetting());
        for (int i = 0; i < classNames.size(); i++) {
            // Priority counts down from the list size, so [a, b, c] gets 3, 2, 1. The first-named
            // extension therefore sorts first under ExtensionDescriptorComparator.
            load(classNames.get(i), classNames.size() - i);
        }
        // Registered even when no extension loaded. It stops every descriptor still in the
        // registry, and the registry's stop ignores ones that were already removed.
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "ExtensionStopHook";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.HIGH;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                registry.getDescriptors().forEach(registry::stop);
            }
        });
    }

    private @NotNull String extensionsSetting() {
        try {
            return config.getString(EXTENSIONS);
        } catch (final IllegalArgumentException noSetting) {
            return "";
        }
    }

    private void load(final @NotNull String className, final int priority) {
        final ExtensionClassLoader classLoader = new ExtensionClassLoader(className, ExtensionLoader.class.getClassLoader());
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // A missing class, a class that is not an ExtensionMain, or one without a usable
            // no-argument constructor each ends in the catch below.
            final ExtensionMain extension = (ExtensionMain) classLoader.loadClass(className).getDeclaredConstructor().newInstance();
            final ExtensionDescriptor descriptor = new ExtensionDescriptor(className, priority, classLoader, extension);
            // Added before start, so lookups by this class loader already find the descriptor
            // while start runs.
            registry.add(descriptor);
            // start runs with the extension's loader as context class loader. The finally puts the
            // caller's loader back even when start throws.
            Thread.currentThread().setContextClassLoader(classLoader);
            extension.start(new ExtensionServices(injector, descriptor));
            log.info("Extension {} started", className);
        } catch (final Throwable t) {
            log.error("Extension {} could not be started", className, t);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
