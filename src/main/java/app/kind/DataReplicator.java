/*
 * Waits until every remote node in the RUNNING or SHUTTING_DOWN state reports that replication of
 * its data is finished. start schedules checkReplication at a fixed rate, and each tick subtracts
 * the shared set of finished nodes from the current remote nodes. When no node remains, the
 * completion future is completed; otherwise each pending node is sent a replication-finished
 * query. Completing or failing the future cancels the schedule, and the merging flag only chooses
 * the progress message.
 */
package app.kind;

import annotations.Nullable;

import app.response.AsyncRequest;

import app.tag.QueryTypes;

import channel.Channel2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.config.ConfigReader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReplicator {
    private static final Logger logger = LoggerFactory.getLogger(DataReplicator.class);

    private final ClusterStateNotifier nodeRegistry;
    private final Channel2 messenger;

    private final ConfigReader config;
    private final SettableFuture<Void> completion;
    /**
     * Nodes counted as finished. The set is synchronized because reply callbacks and the handler
     * add to it on executor threads while ticks read it.
     */
    private final Set<String> replicatedNodes;
    private final ScheduledExecutorService executor;

    private final boolean merging;


    // filled in start()
    private ScheduledFuture scheduledTask;

    // used in checkReplication()
    private int ticks;
    private int logInterval;


    public DataReplicator(final ClusterStateNotifier nodeRegistry,
                          final Channel2 messenger,
                          final ConfigReader config,
                          final ScheduledExecutorService executor,
                          final boolean merging) {
        this.completion = SettableFuture.create();
        this.replicatedNodes = Collections.synchronizedSet(new HashSet<String>());

        this.nodeRegistry = nodeRegistry;
        this.messenger = messenger;
        this.config = config;
        this.executor = executor;
        this.merging = merging;
    }

    public ListenableFuture<Void> start() {

        if (DataReplicator.logger.isDebugEnabled()) {
            DataReplicator.logger.debug("Replicating data from nodes {}.",
                    this.nodeRegistry.getNodesInStates(ClusterState.RUNNING, ClusterState.SHUTTING_DOWN));
        }

        // Begins the process of trying to determine when the replication is finished. Attempts will be executed at a
        // regular interval measured in milliseconds.
        final int retryInterval = this.config.getInt("cluster.retry_interval.replication_finished");
        // Ticks between progress logs: a log interval of 10000 with a retry interval of 1000 gives
        // 10. A log interval shorter than the retry interval divides to 0 and is raised to 1,
        // which logs on every tick.
        this.logInterval = Math.max(1,
                this.config.getInt("cluster.merge-join-leave.log-interval") / retryInterval);

        // Assigned before the completion callback is registered, so that callback sees a non-null
        // task even if the first run, which has zero initial delay, completes the future at once.
        this.scheduledTask =
                this.executor.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                // Routing an exception into the completion future ends the process
                                // and cancels the schedule. An uncaught exception would instead
                                // suppress later runs without completing the future.
                                try {
                                    checkReplication();
                                } catch (Exception e) {
                                    DataReplicator.this.completion.setException(e);
                                }
                            }
                        }, 0, retryInterval, TimeUnit.MILLISECONDS
                );

        // When the task is finished (completion is set) -> cancel scheduled task
        Futures.addCallback(this.completion, new FutureCallback<Object>() {
            public void finish(@Nullable final Void result) {
                DataReplicator.this.scheduledTask.cancel(true);
            }

            @Override
            public void onFailure(final Throwable t) {
                DataReplicator.this.scheduledTask.cancel(true);
            }

            @Override
            public void onSuccess(@Nullable final Object result) {
                finish((Void) result);
            }
        }, this.executor);

        return this.completion;
    }

    public void checkReplication() {
        final Set<String> remoteNodes =
                DataReplicator.this.nodeRegistry.getNodesInStates(ClusterState.RUNNING, ClusterState.SHUTTING_DOWN);

        // The set's lock is held during removeAll because removeAll may iterate over the
        // synchronized set, and that requires holding its lock.
        synchronized (this.replicatedNodes) {
            remoteNodes.removeAll(this.replicatedNodes);
        }

        // If no remote node is pending, including on the very first tick, completion succeeds and
        // its callback cancels the scheduled task.
        if (remoteNodes.isEmpty()) {
            // All remote nodes finished replication
            this.completion.set(null);
            return;
        }

        // log only on some ticks
        if (this.ticks % this.logInterval == 0) {
            if (this.merging) {
                logger.info("Cluster merge process is still ongoing. Please do not shut down HiveMQ.");
            } else {
                logger.info("Cluster join process is still ongoing. Please do not shut down HiveMQ.");
            }
        }
        this.ticks++;

        // A node stays pending, and is queried again on each later tick, until an answer or a
        // handler outcome puts it into replicatedNodes.
        for (final String node : remoteNodes) {
            Futures.addCallback(requestReplicationFinished(node),
                    new FutureCallback<Object>() {
                        public void handleResult(final Boolean finished) {
                            // A false answer leaves the node pending. Nodes the handler has
                            // already recorded as finished also arrive here with false.
                            if (finished) {
                                DataReplicator.this.replicatedNodes.add(node);
                                logger.debug("Replication of data from node {} finished.", node);
                            }
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            DataReplicator.this.completion.setException(t);
                        }

                        @Override
                        public void onSuccess(@Nullable final Object result) {
                            handleResult((Boolean) result);
                        }
                    }, this.executor);
        }
    }

    private ListenableFuture<Boolean> requestReplicationFinished(final String nodeId) {
        logger.trace("Sending Replication finished request to {}.", nodeId);
        return this.messenger.send(QueryTypes.REPLICATION_FINISHED,
                nodeId,
                boolean.class,
                this.messenger.getRequestTimeout(), executor).execute(new ReplicationFinishedHandler());
    }

    /**
     * Maps query outcomes to the boolean future: an answer is passed through, and nodes that are
     * unavailable, time out or leave are recorded as finished directly and reported as false. A
     * failure fails the future, while busy or cancelled outcomes leave the future untouched.
     */
    private class ReplicationFinishedHandler extends AsyncRequest<Boolean, QueryTypes> {

        @Override
        public void onResult(final Boolean replicationFinished) {
            resultFuture.set(replicationFinished);
        }

        @Override
        public void onUnavailable() {
            // Treat the node as finished
            DataReplicator.this.replicatedNodes.add(targetNodeId);
            resultFuture.set(false);
        }

        @Override
        public void onTimeout() {
            // Treat the node as finished
            DataReplicator.this.replicatedNodes.add(targetNodeId);
            resultFuture.set(false);
        }

        @Override
        public void onNodeLeft() {
            // Treat the node as finished
            DataReplicator.this.replicatedNodes.add(targetNodeId);
            resultFuture.set(false);
        }

        @Override
        public void onFailure(final Throwable t) {
            resultFuture.setException(t);
        }

        @Override
        public void onBusy() {
            // ignored
        }

        public void onCancelled() {
            // ignored
        }
    }
}
