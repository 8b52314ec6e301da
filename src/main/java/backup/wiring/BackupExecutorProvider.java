/*
 * Builds the one executor used for backup work and exposes it for injection. It is a single-thread
 * executor whose thread name includes the node id, wrapped in InstrumentedExecutorService under a
 * metrics name and decorated as a ListeningExecutorService. A synchronous shutdown hook shuts it
 * down. get and getExecutor both return the instance created in the constructor.
 */
package backup.wiring;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import cluster.dispatch.NodeIdentity;

import util.NamedThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class BackupExecutorProvider implements Provider<ListeningExecutorService> {
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    public BackupExecutorProvider(@NotNull final MetricRegistry metricRegistry,
                                  @NotNull final NodeIdentity nodeIdentity,
                                  @NotNull final ShutdownHookRegistry shutdownHooks) {


        // With one thread, submitted backup tasks run one at a time in submission order.
        final ExecutorService backupExecutor = Executors.newSingleThreadExecutor(
                NamedThreadFactories.create("backup-executor," + nodeIdentity.getNodeId()));

        executor = MoreExecutors.listeningDecorator(
                new InstrumentedExecutorService(backupExecutor, metricRegistry, "com.hivemq.backup.executor"));
        shutdownHooks.register(new ShutdownHook() {
            @Override
            @NotNull
            public String name() {
                return "Backup Executor shutdown";
            }

            @Override
            @NotNull
            public Priority priority() {
                return Priority.DOES_NOT_MATTER;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                // shutdown stops new submissions while already queued tasks still run.
                executor.shutdown();
            }
        });
    }

    @BackupExecutorQualifier
    @LazySingleton
    @NotNull
    public ListeningExecutorService getExecutor() {
        return executor;
    }

    @Override
    @BackupExecutorQualifier
    @LazySingleton
    @NotNull
    public ListeningExecutorService get() {
        // Delegating keeps injection through Provider and direct calls on the same executor
        // instance.
        return getExecutor();
    }
}
