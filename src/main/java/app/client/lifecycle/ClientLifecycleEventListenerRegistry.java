/*
 * Keeps at most one client lifecycle listener provider per extension, keyed by extension id, and
 * drops it again when that extension stops. register finds the owning extension through the
 * provider's class loader, stores the provider and adds a stop callback to the extension registry.
 * When the extension stops, the callback calls unregister, which removes the entry and sends a
 * provider-removed user event into the pipeline of each active channel. A read-write lock guards
 * the map: register and unregister hold the write lock, and getProviders copies the map under the
 * read lock.
 */
package app.client.lifecycle;

import annotations.NotNull;

import registry.ChannelRegistry;

import classloader.ExtensionClassLoader;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import events.ClientLifecycleEvent;

import extensions.ExtensionDescriptor;
import extensions.ExtensionDescriptorComparator;
import extensions.ExtensionRegistry;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientLifecycleEventListenerRegistry implements ClientLifecycleListenerRegistry {

    /**
     * The TreeMap is not thread-safe on its own, so every read and write goes through lock.
     */
    private final @NotNull Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> listenersByName;
    private final @NotNull ExtensionRegistry clientRegistry;
    private final @NotNull ChannelRegistry channelRegistry;
    private final @NotNull ReadWriteLock lock;

    @Inject
    public ClientLifecycleEventListenerRegistry(final @NotNull ExtensionRegistry clientRegistry,
                                                final @NotNull ChannelRegistry channelRegistry) {

        this.clientRegistry = clientRegistry;
        this.channelRegistry = channelRegistry;
        this.lock = new ReentrantReadWriteLock();

        // The comparator is built from the extension registry, so the order of the keys, and so
        // the iteration order of the map returned by getProviders, follows
        // ExtensionDescriptorComparator rather than plain string order.
        listenersByName = new TreeMap<>(new ExtensionDescriptorComparator(clientRegistry));
    }

    @Override
    public void register(final @NotNull ClientLifecycleEventListenerProvider provider) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // The cast expects the provider class to be loaded by an ExtensionClassLoader;
            // otherwise a ClassCastException is thrown, and the finally block still releases the
            // lock.
            final ExtensionClassLoader clientClassLoader = (ExtensionClassLoader) provider.getClass().getClassLoader();
            final ExtensionDescriptor client = clientRegistry.getExtension(clientClassLoader);
            // A provider whose class loader matches no extension is dropped without notice. A
            // second registration from the same extension replaces the first provider and adds one
            // more stop callback.
            if (client != null) {
                listenersByName.put(client.getId(), provider);
                clientRegistry.addStopCallback(new ProviderUnregisterCallback(client.getId(), this, clientClassLoader));
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void unregister(final @NotNull ExtensionClassLoader clientClassLoader, final @NotNull String clientId) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            // Removing an id that is not present is a no-op, and no events are sent; the class
            // loader argument is used only in the event.
            if (listenersByName.remove(clientId) != null) {
                channelRegistry.getChannelEntries().forEach(entry -> {
                    // Inactive channels are skipped.
                    if(!entry.getValue().isActive()) {
                        return;
                    }
                    // The events are fired while the write lock is still held.
                    entry.getValue().pipeline().fireUserEventTriggered(new ClientLifecycleEvent.ProviderRemovedEvent(clientClassLoader, clientId));
                });
            }
        } finally {
            writeLock.unlock();
        }
    }

    @NotNull
    @Override
    public Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> getProviders() {

        final Lock readLock = lock.readLock();
        readLock.lock();

        try {
            // The copy is a snapshot, so callers can iterate it without the lock while
            // registrations keep changing.
            return ImmutableMap.copyOf(listenersByName);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Consumer added to the extension registry as a stop callback. It holds the id and class
     * loader that were captured at registration.
     */
    static class ProviderUnregisterCallback implements Consumer<ExtensionDescriptor> {

        private final @NotNull String clientId;
        private final @NotNull ClientLifecycleListenerRegistry registry;
        private final @NotNull ExtensionClassLoader classLoader;

        ProviderUnregisterCallback(final @NotNull String clientId, final @NotNull ClientLifecycleListenerRegistry registry, final @NotNull ExtensionClassLoader classLoader) {
            this.clientId = clientId;
            this.registry = registry;
            this.classLoader = classLoader;
        }

        public void onClientEvent(final @NotNull ExtensionDescriptor client) {
            if (client.getId().equals(clientId)) {
                // An extension with the same id but a different or null class loader does not
                // unregister, so only a stop of the loader that registered the provider removes
                // it.
                if ((client.getExtensionClassLoader() != null) && client.getExtensionClassLoader().equals(classLoader)) {
                    registry.unregister(classLoader, clientId);
                }
            }
        }

        /**
         * Delegates to onClientEvent.
         */
        @Override
        public void accept(final @NotNull ExtensionDescriptor client) {
            onClientEvent(client);
        }
    }
}
