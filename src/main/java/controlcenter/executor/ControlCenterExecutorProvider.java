/*
 * Builds the control center's general thread pool: a ThreadPoolExecutor whose size and idle time
 * come from configuration and whose thread names carry the node id. The pool is wrapped first for
 * metrics and then so that submitted tasks return ListenableFutures.
 */
package controlcenter.executor;

import annotations.NotNull;

import cluster.dispatch.NodeIdentity;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import app.config.ConfigReader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.NamedThreadFactories;

/**
 * Provides the thread pool executor used by the Control Center
 */
public class ControlCenterExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger logger = LoggerFactory.getLogger(ControlCenterExecutorProvider.class);

    private final MetricRegistry metricRegistry;
    private final ConfigReader configuration;
    private final NodeIdentity instanceIdentifier;

    @Inject
    public ControlCenterExecutorProvider(
            final MetricRegistry metricRegistry,
            final ConfigReader configuration,
            final NodeIdentity instanceIdentifier) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.instanceIdentifier = instanceIdentifier;
    }

    /**
     * Every call builds a new pool, and get() delegates here; the binding is a singleton, so the
     * node builds one.
     */
    @CallbackExecutorQualifier
    public ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor threadPoolExecutor = createThreadPool();
        // Core and maximum size are equal, so without this no thread would ever be reclaimed. With
        // it, every idle thread exits after the keep-alive time and the pool can shrink to zero.
        // The JDK throws IllegalArgumentException here when the keep-alive time is not positive.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return MoreExecutors.listeningDecorator(new InstrumentedExecutorService(threadPoolExecutor,
                metricRegistry,
                "com.hivemq.control-center.executor"));
    }

    private @NotNull ThreadPoolExecutor createThreadPool() {
        final ThreadFactory threadFactory =
                NamedThreadFactories.create("nimbus-control-center-executor-" +
                        instanceIdentifier.getNodeId() + "-%d");

        final int poolSize = getPoolSize();
        logger.trace("Set Nimbus Control Center executor thread pool size to {} ", poolSize);
        // Because the queue is unbounded, extra tasks wait instead of starting threads, so
        // poolSize is both floor and ceiling. A configured size below one makes this constructor
        // throw IllegalArgumentException.
        return new ThreadPoolExecutor(poolSize,
                poolSize,
                getKeepAliveSeconds(),
                TimeUnit.SECONDS,
                Queues.newLinkedBlockingQueue(),
                threadFactory);
    }

    private int getKeepAliveSeconds() {
        return this.configuration.getInt("control-center.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        // The frontend and scheduled pools read the same key, so one setting sizes all three.
        return this.configuration.getInt("control-center.thread-pool.size.maximum");
    }

    @Override
    @CallbackExecutorQualifier
    public ListeningExecutorService get() {
        return createExecutor();
    }
}
