/*
 * Collects cluster member addresses from discovery callbacks that extensions register, but only
 * when the cluster is configured for extension discovery. Each registered callback gets a
 * DiscoveryCallbackHolder, which runs the callback's init once on the shared scheduler and then
 * keeps rescheduling reload. Each run stores the latest node list and interval. getDiscoveredNodes
 * blocks until a first callback appears or a timeout passes, waits for each holder's init, and
 * merges the latest lists of all holders. Holders are destroyed when their callback is removed,
 * when the extension whose class loader defined the callback is unloaded, or through
 * destroyCallbacks.
 */
package extension.services;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.cluster.ClusterDiscoveryCallback;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

import app.config.ConfigurationProvider;

import classloader.ExtensionClassLoader;

import cluster.channel.ClusterChannel;

import cluster.dispatch.ClusterConfigProvider;

import cluster.dispatch.NodeIdentity;

import discovery.ExtensionDiscovery;

import extensions.ExtensionDescriptor;
import extensions.ExtensionRegistry;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.PhysicalAddress;
import org.jgroups.stack.IpAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import parameters.DiscoveryInput;
import parameters.DiscoveryOutput;

import scheduling.SchedulerQualifier;

import shutdown.ShutdownHookRegistry;

@LazySingleton
public class ClusterDiscoveryService implements ClusterService {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ClusterDiscoveryService.class);

    /**
     * True only when the configured discovery is an ExtensionDiscovery; otherwise
     * addDiscoveryCallback ignores every callback with a warning.
     */
    private final boolean discoveryEnabled;
    /**
     * Starting reload interval in seconds for each new holder; a callback's output can change its
     * own interval afterwards.
     */
    private final int reloadInterval;
    /**
     * Seconds getDiscoveredNodes waits for each holder's init to finish before reading that
     * holder's nodes.
     */
    private final int initTimeout;
    /**
     * Starts at one and drops to zero on the first registration or when getDiscoveredNodes gives
     * up waiting; once at zero, no call waits for a first callback again, even if all callbacks
     * are later removed.
     */
    final @VisibleForTesting @NotNull CountDownLatch discoveryLatch;

    private final @NotNull ConfigurationProvider configuration;
    private final @NotNull NodeIdentity nodeIdentity;
    private final @NotNull ScheduledExecutorService scheduler;
    private final @NotNull ClusterChannel channelHolder;
    /**
     * Keyed by the callback itself, so registering an equal callback twice keeps the first holder.
     */
    private final @NotNull ConcurrentHashMap<ClusterDiscoveryCallback, DiscoveryCallbackHolder> callbacks;
    /**
     * Seconds getDiscoveredNodes waits for a first callback while none has ever been registered.
     */
    private final int callbackAddedTimeout;

    @Inject
    ClusterDiscoveryService(
            final @NotNull ConfigurationProvider configuration,
            final @NotNull NodeIdentity nodeIdentity,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull ExtensionRegistry extensionRegistry,
            final @SchedulerQualifier @NotNull ScheduledExecutorService scheduler,
            final @NotNull ClusterChannel channelHolder) {

        discoveryEnabled = configuration.getClusterConfig().getDiscoveryConfig() instanceof ExtensionDiscovery;

        reloadInterval = configuration.getConfigReader().getInt("cluster.discovery.extensions.reload-interval");
        initTimeout = configuration.getConfigReader().getInt("cluster.discovery.extensions.init-timeout");

        callbackAddedTimeout = configuration.getConfigReader().getInt("cluster.discovery.extensions.callback-added-timeout");

        this.configuration = configuration;
        this.nodeIdentity = nodeIdentity;
        this.scheduler = scheduler;
        this.channelHolder = channelHolder;
        callbacks = new ConcurrentHashMap<>();

        discoveryLatch = new CountDownLatch(1);

        shutdownHookRegistry.register(new ClusterDiscoveryShutdownHook(this));

        // The unload listener lets onExtensionUnloaded tear down the callbacks of extensions that
        // go away.
        extensionRegistry.addUnloadListener(this::onExtensionUnloaded);
    }

    @VisibleForTesting
    @NotNull ClusterNodeAddress resolveAddress(final @NotNull ClusterConfigProvider clusterConfigProvider) {

        final String internalHost = clusterConfigProvider.getTransport().getBindAddress();
        final int internalPort = clusterConfigProvider.getTransport().getBindPort();

        final String externalHost = clusterConfigProvider.getTransport().getExternalAddress();
        final int externalPort = clusterConfigProvider.getTransport().getExternalPort();

        if (externalHost != null) {
            return new ClusterNodeAddress(externalHost, externalPort > 0 ? externalPort : internalPort);
        }

        if (internalHost == null || internalHost.trim().equals("0.0.0.0")) {
            return discoverLocalAddress();
        } else {
            return new ClusterNodeAddress(internalHost, internalPort);
        }

    }

    /**
     * Asks the JGroups protocol stack for its physical address through an event that carries the
     * channel's own address. Only an IpAddress result is accepted, and its IP is turned into a
     * host name by InetAddress.getHostName.
     */
    private ClusterNodeAddress discoverLocalAddress() {
        final JChannel channel = channelHolder.getChannel();

        final PhysicalAddress ipport = (PhysicalAddress) channel.down(new Event(87, channel.getAddress()));

        if (!(ipport instanceof IpAddress)) {
            throw new IllegalStateException("Address must be an IpAddress");
        }

        final IpAddress jgroupsAddress = (IpAddress) ipport;
        return new ClusterNodeAddress(jgroupsAddress.getIpAddress().getHostName(), jgroupsAddress.getPort());
    }

    /**
     * Registration releases a thread blocked in getDiscoveredNodes and starts the callback's init
     * asynchronously; a callback already present is left untouched, so init never runs twice for
     * it.
     */
    @Override
    public void addDiscoveryCallback(final @NotNull ClusterDiscoveryCallback clusterDiscoveryCallback) {
        if (!discoveryEnabled) {
            LOG.warn("A Cluster discovery callback is present, but HiveMQ ist not configured to use extension discovery. Please check your configuration.");
            return;
        }

        final DiscoveryCallbackHolder callbackHolder = new DiscoveryCallbackHolder(clusterDiscoveryCallback);
        // putIfAbsent makes check and insert one atomic step, so two concurrent adds of one
        // callback create only one running holder.
        if (callbacks.putIfAbsent(clusterDiscoveryCallback, callbackHolder) == null) {
            discoveryLatch.countDown();
            callbackHolder.init();
        }
    }

    /**
     * Unknown callbacks are ignored. A known one leaves the map before its destroy is queued, so
     * getDiscoveredNodes stops reporting its nodes at once.
     */
    @Override
    public void removeDiscoveryCallback(final @NotNull ClusterDiscoveryCallback clusterDiscoveryCallback) {
        final DiscoveryCallbackHolder callbackHolder = callbacks.remove(clusterDiscoveryCallback);
        if (callbackHolder == null) return;
        callbackHolder.destroy();
    }

    @NotNull
    public ImmutableList<@NotNull ClusterNodeAddress> getDiscoveredNodes() {

        // Waits only while nothing was ever registered and no earlier call timed out; the latch
        // count, not the map, decides whether this wait still applies.
        if (callbacks.isEmpty() && discoveryLatch.getCount() == 1) {
            try {
                final long start = System.currentTimeMillis();
                LOG.debug("Waiting for cluster discovery callback to be added.");
                if (!discoveryLatch.await(callbackAddedTimeout, TimeUnit.SECONDS)) {
                    LOG.warn("No cluster discovery callback added within 2 minutes.");
                    // Counting down after a timeout stops later calls from waiting again.
                    discoveryLatch.countDown();
                    return ImmutableList.of();
                } else {
                    LOG.debug("Cluster discovery callback added after {}ms.", System.currentTimeMillis() - start);
                }
            } catch (InterruptedException e) {
                LOG.warn("Cluster discovery add callback interrupted: ", e);
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                return ImmutableList.of();
            }
        }

        final ImmutableList.Builder<ClusterNodeAddress> nodeAddresses = ImmutableList.builder();

        // A holder whose init has not finished within initTimeout still contributes whatever list
        // it holds; before its first output is applied that list is null and is skipped.
        for (final DiscoveryCallbackHolder callbackHolder : callbacks.values()) {
            try {
                if (!callbackHolder.initLatch.await(initTimeout, TimeUnit.SECONDS)) {
                    LOG.debug("Could not initialize cluster discovery callback within 2 minutes.");
                }
            } catch (InterruptedException e) {
                LOG.warn("Cluster discovery callback initialization interrupted: ", e);
                Thread.currentThread().interrupt();
            }

            final ImmutableList<ClusterNodeAddress> nodes = callbackHolder.getNodes();
            if (nodes != null) {
                nodeAddresses.addAll(nodes);
            }
        }

        return nodeAddresses.build();
    }

    /**
     * Removes every holder whose callback class was defined by the unloaded extension's class
     * loader, compared by identity, and queues its destroy. The map's values iterator allows
     * removal inside this loop.
     */
    private void onExtensionUnloaded(@NotNull final ExtensionDescriptor extensionDescriptor) {
        final ExtensionClassLoader classLoader = extensionDescriptor.getClassLoader();

        final Iterator<DiscoveryCallbackHolder> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            final DiscoveryCallbackHolder holder = iterator.next();
            if (holder.callback.getClass().getClassLoader() == classLoader) {
                holder.destroy();
                iterator.remove();
            }
        }
    }

    /**
     * Queues destroy for each holder present and removes it from the map one entry at a time.
     */
    void destroyCallbacks() {
        final Iterator<DiscoveryCallbackHolder> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().destroy();
            iterator.remove();
        }
    }

    /**
     * Wraps one callback and owns its reload schedule. The holder itself is the Runnable handed to
     * the scheduler for every reload, so each run schedules the next one through applyOutput.
     */
    private class DiscoveryCallbackHolder implements Runnable {
        final @NotNull ClusterDiscoveryCallback callback;
        /**
         * Seconds until the next reload; starts at reloadInterval and then follows the interval
         * carried by the last applied output.
         */
        private int currentInterval;
        private @Nullable ScheduledFuture<?> scheduledReload;
        /**
         * Volatile because the scheduler thread writes it while getDiscoveredNodes reads it on
         * other threads; null until the first output is applied.
         */
        private @Nullable volatile ImmutableList<@NotNull ClusterNodeAddress> lastNodes;
        /**
         * Opened once init has finished, whether the callback returned normally or threw.
         */
        private final @NotNull CountDownLatch initLatch;

        private DiscoveryCallbackHolder(final @NotNull ClusterDiscoveryCallback callback) {
            this.callback = callback;
            this.currentInterval = reloadInterval;
            initLatch = new CountDownLatch(1);
        }

        /**
         * Runs the callback's init on the scheduler with the thread context class loader switched
         * to the callback's own loader. If init throws, its output is discarded for a fresh one
         * built from the previous nodes and interval. The finally block restores the loader,
         * applies the output (which schedules the first reload) and opens initLatch, so waiters
         * are released even on failure.
         */
        void init() {
            scheduler.execute(() -> {
                final DiscoveryInput discoveryInput = createInput();
                DiscoveryOutput discoveryOutput = createOutput();

                final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                    callback.init(discoveryInput, discoveryOutput);
                } catch (final Throwable e) {
                    LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.init - Ignoring output");
                    LOG.debug("Original exception: ", e);
                    discoveryOutput = createOutput();
                } finally {
                    Thread.currentThread().setContextClassLoader(tccl);
                    applyOutput(discoveryOutput);
                    initLatch.countDown();
                }

            });
        }

        /**
         * Same pattern as init but calls reload. A failing reload keeps the last nodes and
         * interval, and applyOutput still schedules the next run, so one exception does not end
         * the reload chain.
         */
        @Override
        public void run() {

            final DiscoveryInput discoveryInput = createInput();
            DiscoveryOutput discoveryOutput = createOutput();

            final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                callback.reload(discoveryInput, discoveryOutput);
            } catch (final Throwable e) {
                LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.reload - Ignoring output");
                LOG.debug("Original exception: ", e);
                discoveryOutput = createOutput();
            } finally {
                Thread.currentThread().setContextClassLoader(tccl);
                applyOutput(discoveryOutput);
            }

        }

        /**
         * On the scheduler, cancels the pending reload without interrupting one already running,
         * then calls the callback's destroy under its own context class loader; exceptions are
         * logged and swallowed.
         */
        void destroy() {
            scheduler.execute(() -> {
                if (scheduledReload != null) scheduledReload.cancel(false);

                final DiscoveryInput discoveryInput = createInput();
                final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                    callback.destroy(discoveryInput);
                } catch (final Throwable e) {
                    LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.destroy");
                    LOG.debug("Original exception: ", e);
                } finally {
                    Thread.currentThread().setContextClassLoader(tccl);
                }

            });
        }

        /**
         * Built fresh for every call, so the node address is resolved again each time and the
         * current interval is passed along.
         */
        private @NotNull DiscoveryInput createInput() {
            return new DiscoveryInput(
                    resolveAddress(configuration.getClusterConfig()),
                    nodeIdentity.getNodeId(), currentInterval);
        }

        @NotNull
        private DiscoveryOutput createOutput() {
            // Seeded with the previous nodes and interval, so a callback that leaves the output
            // untouched keeps both.
            return new DiscoveryOutput(lastNodes, currentInterval);
        }

        /**
         * Storing the interval before scheduling makes the next reload use the value the callback
         * just chose.
         */
        private void applyOutput(final @NotNull DiscoveryOutput output) {
            currentInterval = output.getReloadInterval();
            lastNodes = output.getNodes();

            scheduledReload = scheduler.schedule(this, currentInterval, TimeUnit.SECONDS);
        }

        @Nullable ImmutableList<@NotNull ClusterNodeAddress> getNodes() {
            return lastNodes;
        }
    }
}
