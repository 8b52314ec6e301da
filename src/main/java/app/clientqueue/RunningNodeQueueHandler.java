/*
 * Pushes to another node the local queues that belong on it after that node's cluster state
 * changes. The handler visits each bucket through the bucket executor, scans the queue keys the
 * EntryStore holds there, and keeps those the ExportSink matches. It then sends them as one
 * QueueReplicateAllRequest per bucket. Clocks come from the shared KeyClockMap and entries from
 * the EntryStore, both read inside the bucket's task.
 */
package app.clientqueue;

import annotations.NotNull;

import app.clientqueue.ClientQueueService.QueueKey;
import app.kind.ClusterState;
import app.kind.NodeStateCallback;
import app.response.AsyncRequest;

import buckets.BucketExecutor;
import buckets.KeyClockMap;

import channel.Channel2;

import com.google.common.collect.ImmutableSet;

import export.ExportSink;

import futures.FutureUtils;

import queue.QueueReplicateAllRequest;

import scope.ClientScope;

import java.util.Objects;

/**
 * A node that starts running gets a copy of every queue this node holds that it now owns or holds a
 * replica of; the receiver merges each queue into its own copy by the queue's vector clock.
 */
public class RunningNodeQueueHandler implements NodeStateCallback {

    @NotNull
    private final Channel2 channel;
    @NotNull
    private final ClientScope scope;
    @NotNull
    private final EntryStore persistence;
    @NotNull
    private final BucketExecutor queueLocks;
    @NotNull
    private final KeyClockMap<QueueKey> vectorClocks;
    private final int replicaCount;

    public RunningNodeQueueHandler(@NotNull final ClientQueueService service, @NotNull final Channel2 channel,
                                   @NotNull final ClientScope scope, @NotNull final EntryStore persistence,
                                   @NotNull final BucketExecutor queueLocks, @NotNull final KeyClockMap<QueueKey> vectorClocks,
                                   final int bucketCount) {
        this.channel = channel;
        this.scope = scope;
        this.persistence = persistence;
        this.queueLocks = queueLocks;
        this.vectorClocks = vectorClocks;
        // Read once at construction, so a later change to the service's replica count does not
        // affect this handler.
        this.replicaCount = service.getReplicaCount();
    }

    @Override
    public void callback(@NotNull final ClusterState newState, @NotNull final String nodeId) {
        final String localNode = channel.getLocalNodeId();
        // Skips the local node, which would otherwise send its own queues to itself.
        if (Objects.equals(localNode, nodeId)) {
            return;
        }
        // Built once per callback and shared by all bucket tasks; match decides for each queue id
        // whether the queue belongs on nodeId.
        final ExportSink newShare = new ExportSink(scope, nodeId, replicaCount);
        queueLocks.submitToAll((bucket, indexes, counter) -> {
            final ImmutableSet.Builder<Group> groups = ImmutableSet.builder();
            // The filter accepts every key, so each queue of the bucket is checked against the
            // sink.
            for (final QueueKey key : persistence.collectAddressesInBucket(id -> true, bucket)) {
                if (newShare.match(key.getQueueId())) {
                    // Each group pairs the queue's clock with all of its entries in this bucket,
                    // so the receiver can compare clocks before merging.
                    groups.add(new Group(key.getQueueId(), key.isShared(), vectorClocks.getOrCreate(key).copy(),
                            persistence.listAllEntries(key.getQueueId(), key.isShared(), bucket)));
                }
            }
            final ImmutableSet<Group> queues = groups.build();
            // A bucket with no matching queue sends nothing, so the node gets at most one request
            // per bucket.
            if (!queues.isEmpty()) {
                // The reply is ignored, and a failed send is not retried here.
                FutureUtils.ignoreResult(channel.send(new QueueReplicateAllRequest(queues), nodeId, Object.class)
                        .execute(new AsyncRequest<Object, QueueReplicateAllRequest>() {
                        }));
            }
            return null;
        });
    }
}
