/*
 * Keeps one descriptor per extension class loader and a list of stop listeners, and carries out
 * stopping. A stop removes the descriptor from the map, calls the extension's stop, then tells
 * each listener. Both collections are concurrent, so adding, looking up and stopping may run on
 * different threads.
 */
package extensions;

import annotations.NotNull;
import annotations.Nullable;

import classloader.ExtensionClassLoader;

import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded extensions by class loader, and the services' listeners that are told when an
 * extension stops. The services register their stop listener under several names
 * (addStopListener, addUnloadListener, addListener, addStopCallback); all are the same.
 */
@LazySingleton
public class ExtensionRegistry {

    private static final Logger log = LoggerFactory.getLogger(ExtensionRegistry.class);

    /**
     * Keyed by class loader; adding a descriptor whose loader is already present replaces the old
     * one.
     */
    private final Map<ExtensionClassLoader, ExtensionDescriptor> extensions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so stop iterates a snapshot: a listener added while stop runs is first told
     * at the next stop.
     */
    private final List<Consumer<ExtensionDescriptor>> stopListeners = new CopyOnWriteArrayList<>();

    public void add(final @NotNull ExtensionDescriptor descriptor) {
        extensions.put(descriptor.getClassLoader(), descriptor);
    }

    public @Nullable ExtensionDescriptor getDescriptor(final @NotNull ExtensionClassLoader classLoader) {
        return extensions.get(classLoader);
    }

    public @Nullable ExtensionDescriptor getExtension(final @NotNull ExtensionClassLoader classLoader) {
        return getDescriptor(classLoader);
    }

    public @Nullable ExtensionDescriptor getDescriptorById(final @NotNull String id) {
        // Linear scan; if two descriptors share an id, the map's iteration order decides which one
        // is returned.
        for (final ExtensionDescriptor descriptor : extensions.values()) {
            if (descriptor.getId().equals(id)) {
                return descriptor;
            }
        }
        return null;
    }

    public @NotNull ImmutableList<ExtensionDescriptor> getDescriptors() {
        // A snapshot copy, so the caller can stop descriptors while walking it, as the shutdown
        // hook in ExtensionLoader does.
        return ImmutableList.copyOf(extensions.values());
    }

    public void addStopListener(final @NotNull Consumer<ExtensionDescriptor> listener) {
        stopListeners.add(listener);
    }

    public void addUnloadListener(final @NotNull Consumer<ExtensionDescriptor> listener) {
        addStopListener(listener);
    }

    public void addListener(final @NotNull Consumer<ExtensionDescriptor> listener) {
        addStopListener(listener);
    }

    public void addStopCallback(final @NotNull Consumer<ExtensionDescriptor> listener) {
        addStopListener(listener);
    }

    /**
     * Stops the extension: it leaves the registry first (so lookups by its loader find nothing),
     * then its own stop runs, then every stop listener.
     */
    public void stop(final @NotNull ExtensionDescriptor descriptor) {
        // Removal decides who stops. A second stop of the same descriptor, or one never added,
        // finds nothing and returns, so the extension's stop and the listeners run at most once
        // per add.
        if (extensions.remove(descriptor.getClassLoader()) == null) {
            return;
        }
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(descriptor.getClassLoader());
            descriptor.getExtension().stop();
        } catch (final Throwable t) {
            log.warn("Extension {} failed to stop", descriptor.getId(), t);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        for (final Consumer<ExtensionDescriptor> listener : stopListeners) {
            // Each listener gets its own try, so one failing listener does not keep the later ones
            // from running.
            try {
                listener.accept(descriptor);
            } catch (final Throwable t) {
                log.warn("A stop listener of extension {} failed", descriptor.getId(), t);
            }
        }
    }
}
