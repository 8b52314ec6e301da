package app.clientqueue;

import annotations.NotNull;

import app.clientqueue.ClientQueueService.QueueKey;
import app.kind.ClusterState;
import app.kind.NodeStateCallback;

import buckets.BucketExecutor;
import buckets.KeyClockMap;

import channel.Channel2;

import scope.ClientScope;

/**
 * A node that is gone keeps its counter on the queue clocks: after a split it merges back, and a change of it that
 * this node has seen (a replicated add it sends again, its copy of a queue in the handover) must compare as older,
 * not as concurrent, or it is stored twice or overwrites what was queued here meanwhile. The counters of a node gone
 * for long leave the comparisons through VectorClockCleanupTask.
 */
public class DeadNodeQueueHandler implements NodeStateCallback {

    public DeadNodeQueueHandler(@NotNull final ClientQueueService service, @NotNull final Channel2 channel,
                                @NotNull final ClientScope scope, @NotNull final EntryStore persistence,
                                @NotNull final BucketExecutor queueLocks, @NotNull final KeyClockMap<QueueKey> vectorClocks,
                                final int bucketCount) {
    }

    @Override
    public void callback(@NotNull final ClusterState newState, @NotNull final String nodeId) {
    }
}
