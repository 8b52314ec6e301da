package app.clientqueue;

import annotations.NotNull;

import app.clientqueue.ClientQueueService.QueueKey;
import app.kind.ClusterState;
import app.kind.NodeStateCallback;

import buckets.BucketExecutor;
import buckets.BucketRouter;
import buckets.KeyClockMap;

import channel.Channel2;

import scope.ClientScope;

/**
 * A node that is gone no longer counts in the queue clocks: its counter is dropped from the clock
 * of every queue, each on the queue's bucket thread.
 */
public class DeadNodeQueueHandler implements NodeStateCallback {

    @NotNull
    private final ClientQueueService service;
    @NotNull
    private final BucketExecutor queueLocks;
    @NotNull
    private final KeyClockMap<QueueKey> vectorClocks;
    private final int bucketCount;

    public DeadNodeQueueHandler(@NotNull final ClientQueueService service, @NotNull final Channel2 channel,
                                @NotNull final ClientScope scope, @NotNull final EntryStore persistence,
                                @NotNull final BucketExecutor queueLocks, @NotNull final KeyClockMap<QueueKey> vectorClocks,
                                final int bucketCount) {
        this.service = service;
        this.queueLocks = queueLocks;
        this.vectorClocks = vectorClocks;
        this.bucketCount = bucketCount;
    }

    @Override
    public void callback(@NotNull final ClusterState newState, @NotNull final String nodeId) {
        queueLocks.submitToAll((bucket, indexes, counter) -> {
            for (final QueueKey key : vectorClocks.keys()) {
                if (BucketRouter.bucketFor(key.getQueueId(), bucketCount) == bucket) {
                    final clock.VectorClock clock = vectorClocks.find(key);
                    clock.remove(nodeId);
                    vectorClocks.put(key, clock);
                }
            }
            return null;
        });
    }
}
