package extensions;

import annotations.NotNull;

import classloader.ExtensionClassLoader;

import com.google.inject.Injector;

/**
 * The node's services as one extension gets them: any service by its type (e.g. ClusterService,
 * ExtensionMessaging, ConsumerRegistry, SessionAttributeStore, ClientLifecycleListenerRegistry),
 * and the extension's own class loader, which the per-extension calls take.
 */
public class ExtensionServices {

    private final @NotNull Injector injector;
    private final @NotNull ExtensionDescriptor descriptor;

    public ExtensionServices(final @NotNull Injector injector, final @NotNull ExtensionDescriptor descriptor) {
        this.injector = injector;
        this.descriptor = descriptor;
    }

    public <T> @NotNull T get(final @NotNull Class<T> type) {
        return injector.getInstance(type);
    }

    public @NotNull ExtensionClassLoader getClassLoader() {
        return descriptor.getClassLoader();
    }

    public @NotNull String getExtensionId() {
        return descriptor.getId();
    }
}
