/*
 * Tracks extension consumers by id and by the class loader of the extension that registered them,
 * and keeps the worker pool and the subscription handler in step with that record. Registration
 * adds the consumer to every worker, hooks its options so later topic-filter changes become
 * subscribe and unsubscribe calls, and subscribes each initial filter; removal undoes those steps.
 * One read-write lock guards both the global id set and the per-loader maps, with the write lock
 * taken for changes and the read lock for lookups. When the extension registry notifies its
 * listener, the consumers owned by that extension's class loader are removed before the listener
 * returns.
 */
package app.consumer;

import futures.FutureUtils;

import annotations.NotNull;
import app.consumer2.ConsumerOptions2;
import extensions.ExtensionRegistry;
import classloader.ExtensionClassLoader;
import errors.ErrorReporter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ConsumerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerRegistry.class);

    /**
     * The lock is reentrant, which removeAllConsumers relies on when it calls removeConsumer while
     * already holding the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Ids are unique across all extensions, while consumersByPlugin scopes each registration to
     * one class loader. Both are plain collections and are touched only under the lock.
     */
    private final Set<String> consumerIds = new HashSet<>();
    private final Map<ExtensionClassLoader, Map<String, ConsumerRegistration>> consumersByPlugin = new HashMap<>();

    private final @NotNull SubscriptionHandler subscriptionHandler;
    private final @NotNull ConsumerWorkerPoolImpl workerPool;
    private final @NotNull ExtensionRegistry extensionRegistry;

    @Inject
    public ConsumerRegistry(final @NotNull SubscriptionHandler subscriptionHandler, final @NotNull ConsumerWorkerPoolImpl workerPool,
            final @NotNull ExtensionRegistry extensionRegistry) {
        this.subscriptionHandler = subscriptionHandler;
        this.workerPool = workerPool;
        this.extensionRegistry = extensionRegistry;
    }

    @PostConstruct
    public void initialize() {

        extensionRegistry.addListener(newPlugin -> {
            final ExtensionClassLoader classLoader = newPlugin.getClassLoader();
            if (classLoader != null) {
                try {
                    // This blocks the listener until the merged removal future completes. A
                    // failure is reported and logged with the extension id instead of being
                    // thrown.
                    removeAllConsumers(classLoader).get();
                } catch (final InterruptedException ignored) {
                } catch (final ExecutionException e) {
                    ErrorReporter.report(e);
                    logger.warn("Not able to stop all consumers for plugin with id \"{}\"", newPlugin.getId());
                }
            }
        });
    }

    public @NotNull ListenableFuture<Void> registerConsumer(final @NotNull ExtensionClassLoader classLoader, final @NotNull String consumerId,
            final @NotNull ConsumerRegistration registration) {

        final Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();

            // A duplicate id throws here, synchronously and before anything is recorded, so the
            // caller gets an exception rather than a failed future.
            if (consumerIds.contains(consumerId)) {
                throw new IllegalArgumentException("Consumer identifier \"" + consumerId + "\" is already in use.");
            }

            consumerIds.add(consumerId);
            getOrCreatePluginConsumers(classLoader).put(consumerId, registration);

            // Every worker gets the registration before any subscription is requested for this
            // consumer.
            workerPool.addConsumer(consumerId, registration);

            // From here on, filters added to or removed from these options are forwarded to the
            // subscription handler for this consumer id. removeConsumer clears the listener again.
            registration.getOptions().addListener(new ConsumerSubscriptionBridge(consumerId, subscriptionHandler));

            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
            for (final String filter : registration.getOptions().getTopicFilters()) {
                builder.add(subscriptionHandler.subscribe(consumerId, filter));
            }

            // The returned future combines one subscribe future per initial topic filter.
            return FutureUtils.merge(builder.build());
        } finally {
            writeLock.unlock();
        }
    }

    public @NotNull ListenableFuture<Void> removeConsumer(final @NotNull ExtensionClassLoader classLoader, final @NotNull String consumerId) {

        final Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();

            // Lookup is per class loader. An id registered by another extension, or not registered
            // at all, yields an already completed future and changes nothing.
            final Map<String, ConsumerRegistration> consumerRegistrations = consumersByPlugin.get(classLoader);
            if (consumerRegistrations == null) {
                return Futures.immediateFuture(null);
            }

            final ConsumerRegistration registration = consumerRegistrations.remove(consumerId);
            if (registration == null) {
                return Futures.immediateFuture(null);
            }

            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (final String filter : registration.getOptions().getTopicFilters()) {
                builder.add(subscriptionHandler.unsubscribe(consumerId, filter));
            }

            // Dropping the empty map keeps consumersByPlugin from holding class loaders that have
            // no consumers left.
            if (consumerRegistrations.isEmpty()) {
                consumersByPlugin.remove(classLoader);
            }

            workerPool.removeConsumer(consumerId);
            consumerIds.remove(consumerId);
            // Clearing the listeners stops later edits of these options from subscribing again for
            // a consumer that is no longer registered.
            registration.getOptions().clearListeners();

            return FutureUtils.merge(builder.build());
        } finally {
            writeLock.unlock();
        }
    }

    private @NotNull ListenableFuture<Void> removeAllConsumers(final @NotNull ExtensionClassLoader classLoader) {

        final Lock writeLock = lock.writeLock();

        try {
            writeLock.lock();

            final Map<String, ConsumerRegistration> consumerRegistrations = consumersByPlugin.get(classLoader);
            if (consumerRegistrations == null) {
                return Futures.immediateFuture(null);
            }

            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            // The registration maps are ConcurrentHashMaps, so iterating the key set while
            // removeConsumer deletes entries does not throw. Each nested call re-enters the write
            // lock this method already holds.
            for (final String consumerId : consumerRegistrations.keySet()) {
                builder.add(removeConsumer(classLoader, consumerId));
                consumerIds.remove(consumerId);
            }

            return FutureUtils.merge(builder.build());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns an immutable snapshot mapping id to options for one class loader, or an empty map
     * when that loader has none. The option objects come from each registration's getOptions, the
     * same call registerConsumer used to attach the subscription bridge.
     */
    public @NotNull Map<String, ModifiableConsumerOptions> getConsumers(final @NotNull ExtensionClassLoader classLoader) {

        final Lock readLock = lock.readLock();

        try {
            readLock.lock();

            final Map<String, ConsumerRegistration> consumerRegistrationMap = consumersByPlugin.get(classLoader);

            if (consumerRegistrationMap == null || consumerRegistrationMap.isEmpty()) {
                return ImmutableMap.of();
            }

            final ImmutableMap.Builder<String, ModifiableConsumerOptions> builder = ImmutableMap.builder();

            for (final Map.Entry<String, ConsumerRegistration> entry : consumerRegistrationMap.entrySet()) {
                builder.put(entry.getKey(), entry.getValue().getOptions());
            }

            return builder.build();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null rather than throwing when the loader or the id is unknown.
     */
    public @Nullable ModifiableConsumerOptions getConsumerOptions(final @NotNull ExtensionClassLoader classLoader,
            final @NotNull String consumerId) {

        final Lock readLock = lock.readLock();

        try {
            readLock.lock();

            final Map<String, ConsumerRegistration> consumers = consumersByPlugin.get(classLoader);
            if (consumers == null || consumers.isEmpty()) {
                return null;
            }

            final ConsumerRegistration registration = consumers.get(consumerId);
            if (registration == null) {
                return null;
            }

            return registration.getOptions();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Callers must hold the write lock, because consumersByPlugin is a plain HashMap. The inner
     * map is created as a ConcurrentHashMap so that removeAllConsumers can remove entries while
     * iterating it.
     */
    private @NotNull Map<String, ConsumerRegistration> getOrCreatePluginConsumers(final @NotNull ExtensionClassLoader classLoader) {

        final Map<String, ConsumerRegistration> registrationMap;

        if (!consumersByPlugin.containsKey(classLoader)) {
            registrationMap = new ConcurrentHashMap<>();
            consumersByPlugin.put(classLoader, registrationMap);
        } else {
            registrationMap = consumersByPlugin.get(classLoader);
        }

        return registrationMap;
    }

    /**
     * The answer covers every extension, since consumerIds spans all class loaders.
     */
    public boolean isRegistered(final @NotNull String consumerId) {
        final Lock readLock = lock.readLock();

        try {
            readLock.lock();
            return consumerIds.contains(consumerId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Turns topic-filter changes on one consumer's options into subscribe or unsubscribe calls for
     * that consumer id, and returns the handler's future unchanged.
     */
    private static class ConsumerSubscriptionBridge implements ConsumerOptions2.TopicFilterListener {

        private final @NotNull String consumerId;
        private final @NotNull SubscriptionHandler subscriptionHandler;

        public ConsumerSubscriptionBridge(final @NotNull String consumerId, final @NotNull SubscriptionHandler subscriptionHandler) {
            this.consumerId = consumerId;
            this.subscriptionHandler = subscriptionHandler;
        }

        @Override
        public @NotNull ListenableFuture<Void> onTopicAdded(final @NotNull String topicFilter) {
            return subscriptionHandler.subscribe(consumerId, topicFilter);
        }

        @Override
        public @NotNull ListenableFuture<Void> onTopicRemoved(final @NotNull String topicFilter) {
            return subscriptionHandler.unsubscribe(consumerId, topicFilter);
        }
    }
}
