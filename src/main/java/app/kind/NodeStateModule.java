package app.kind;

import app.dispatch.HandlerMap;
import app.tag.ClusterStateAllRequest;
import app.tag.ClusterStateNotification;
import app.tag.ClusterStateRequest;
import app.tag.ClusterSyncRequest;
import app.tag.ClusterVersionRequest;
import app.tag.QueryTypes;

import cluster.state.ClusterNodeStateRequestHandler;
import cluster.state.ClusterQueryTypesHandler;
import cluster.state.ClusterStateAllRequestHandler;
import cluster.state.ClusterStateNotificationHandler;
import cluster.state.ClusterSyncHandler;
import cluster.state.ClusterVersionRequestHandler;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;

import app.config.ConfigDefaults;
import app.config.ConfigReader;

import vectorclock.VectorClockComparator;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The node states: their stores, the synchronization with the coordinator and the handlers of the
 * node state requests.
 */
public class NodeStateModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeStateStore.class).to(LocalNodeStateStore.class);
        bind(StateSynchronizer.class).to(NodeStateSynchronizer.class);
        bind(Handlers.class).asEagerSingleton();
        bind(Cleanup.class).asEagerSingleton();
    }

    /**
     * Runs the {@link VectorClockCleanupTask} every {@code vector-clock.ignore-schedule} seconds: a
     * node gone longer than {@code vector-clock.ignore-threshold} seconds leaves the vector clocks.
     */
    static class Cleanup {

        @Inject
        Cleanup(final ConfigReader config, final VectorClockComparator vectorClock, final NodeStateStore clocks) {
            final long schedule = config.getLong(ConfigDefaults.VECTOR_CLOCK_IGNORE_SCHEDULE);
            final long threshold = TimeUnit.SECONDS.toMillis(config.getLong(ConfigDefaults.VECTOR_CLOCK_IGNORE_THRESHOLD));
            Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder().setNameFormat("vector-clock-cleanup-%d").setDaemon(true).build())
                    .scheduleAtFixedRate(new VectorClockCleanupTask(vectorClock, clocks, threshold),
                            schedule, schedule, TimeUnit.SECONDS);
        }
    }

    /**
     * Registers the node state handlers for their requests.
     */
    static class Handlers {

        @Inject
        Handlers(final HandlerMap handlers,
                 final ClusterNodeStateRequestHandler nodeState,
                 final ClusterStateNotificationHandler notification,
                 final ClusterQueryTypesHandler queryTypes,
                 final ClusterSyncHandler sync,
                 final ClusterVersionRequestHandler version,
                 final ClusterStateAllRequestHandler all) {
            handlers.register(ClusterStateRequest.class, nodeState);
            handlers.register(ClusterStateNotification.class, notification);
            handlers.register(QueryTypes.class, queryTypes);
            handlers.register(ClusterSyncRequest.class, sync);
            handlers.register(ClusterVersionRequest.class, version);
            handlers.register(ClusterStateAllRequest.class, all);
        }
    }
}
