/*
 * Supplies the control center's scheduled executor, built on the first request and reused
 * afterwards. It is a scheduled thread pool sized from configuration, with thread names carrying
 * the node id, wrapped for metrics and for ListenableFuture results. get() and
 * getScheduledExecutor() return the same cached instance.
 */
package controlcenter.executor;

import cluster.dispatch.NodeIdentity;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

import util.NamedThreadFactories;

/**
 * Provides the scheduled thread pool executor used by the Control Center, created on first use
 */
@LazySingleton
public class ControlCenterScheduledExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final MetricRegistry metricRegistry;
    private final ConfigReader configuration;
    /**
     * Null until the first call to getScheduledExecutor, after which it holds the instance this
     * provider returns.
     */
    private ListeningScheduledExecutorService scheduledExecutor;
    private final NodeIdentity instanceIdentifier;

    @Inject
    public ControlCenterScheduledExecutorProvider(
            final MetricRegistry metricRegistry,
            final ConfigReader configuration,
            final NodeIdentity instanceIdentifier) {

        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.instanceIdentifier = instanceIdentifier;
    }

    @CallbackExecutorQualifier
    public ListeningScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            final ThreadFactory threadFactory = NamedThreadFactories.create(
                    "nimbus-control-center-scheduled-executor-%d," +
                            instanceIdentifier.getNodeId());
            // The split literal joins into the same size key the other control center pools read;
            // here it is the scheduled pool's core size. A negative value makes
            // newScheduledThreadPool throw IllegalArgumentException.
            final int poolSize = configuration.getInt("control-center" +
                    ".thread-pool.size.maximum");
            scheduledExecutor = MoreExecutors.listeningDecorator(
                    new InstrumentedScheduledExecutorService(
                            Executors.newScheduledThreadPool(poolSize, threadFactory),
                            metricRegistry,
                            "com.hivemq.control-center" +
                                    ".scheduled-executor"));
        }
        return scheduledExecutor;
    }

    @Override
    @CallbackExecutorQualifier
    public ListeningScheduledExecutorService get() {
        return getScheduledExecutor();
    }
}
