/*
 * Builds the thread pool for background work started from the control center frontend. It has the
 * same shape as the general pool and reads the same configuration keys, but uses its own thread
 * names and metric prefix, so its load is measured separately.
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
 * ThreadPool used for background operations from the control center Frontend
 */
public class ControlCenterFrontendExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger logger = LoggerFactory.getLogger(ControlCenterFrontendExecutorProvider.class);

    private final MetricRegistry metricRegistry;
    private final ConfigReader configuration;
    private final NodeIdentity instanceIdentifier;

    @Inject
    public ControlCenterFrontendExecutorProvider(
            final MetricRegistry metricRegistry,
            final ConfigReader configuration,
            final NodeIdentity instanceIdentifier) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.instanceIdentifier = instanceIdentifier;
    }

    /**
     * Every call builds a new pool, and get() delegates here; the binding is a singleton, so the
     * node builds one. The metric prefix differs from ControlCenterExecutorProvider's.
     */
    @BackgroundExecutor
    public ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor threadPoolExecutor = createThreadPool();
        // Because core and maximum sizes match, this is what lets idle threads exit after the
        // keep-alive time. A keep-alive of zero or less makes the call throw
        // IllegalArgumentException.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return MoreExecutors.listeningDecorator(new InstrumentedExecutorService(threadPoolExecutor,
                metricRegistry,
                "com.hivemq.control-center.frontend-executor"));
    }

    private @NotNull ThreadPoolExecutor createThreadPool() {
        // Here the node id follows the %d placeholder, whereas the general pool puts it before the
        // placeholder.
        final ThreadFactory threadFactory =
                NamedThreadFactories.create("nimbus-control-center-frontend-executor-%d," +
                        instanceIdentifier.getNodeId());

        final int poolSize = getPoolSize();
        logger.trace("Set Nimbus Control Center frontend executor thread pool size to {} ", poolSize);
        // With an unbounded LinkedBlockingQueue the pool never grows past poolSize, and queued
        // tasks wait for a free thread. A size below one throws IllegalArgumentException here.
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
        // Same key as the general and scheduled pools.
        return this.configuration.getInt("control-center.thread-pool.size.maximum");
    }


    @Override
    @BackgroundExecutor
    public ListeningExecutorService get() {
        return createExecutor();
    }
}
