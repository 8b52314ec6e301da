/*
 * Immutable record of a queue clearing to replicate, with the queue name, shared flag and origin
 * clock fixed at construction. RemoveQueueReplicateTask passes these three values, in this order,
 * to ClientQueueService.applyClear when it applies the change locally.
 */
package queue;

import annotations.NotNull;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates the clearing of a queue: queue name, shared flag and the origin VectorClock.
 */
public class QueueRemoveRequest implements FlowDescriptor {

    @NotNull private final String queueName;
    private final boolean shared;
    @NotNull private final VectorClock origin;

    public QueueRemoveRequest(
            @NotNull final String queueName,
            final boolean shared,
            @NotNull final VectorClock origin) {
        this.queueName = queueName;
        this.shared = shared;
        this.origin = origin;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public VectorClock getOrigin() {
        return origin;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        // A constant name reported for every instance, whatever the queue.
        return "QueueRemoveRequest";
    }
}
