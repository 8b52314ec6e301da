package queue;

import annotations.NotNull3;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates the clearing of a queue: queue name, shared flag and the origin VectorClock.
 */
public class QueueRemoveRequest implements FlowDescriptor {

    @NotNull3 private final String queueName;
    private final boolean shared;
    @NotNull3 private final VectorClock origin;

    public QueueRemoveRequest(
            @NotNull3 final String queueName,
            final boolean shared,
            @NotNull3 final VectorClock origin) {
        this.queueName = queueName;
        this.shared = shared;
        this.origin = origin;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull3
    public VectorClock getOrigin() {
        return origin;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueRemoveRequest";
    }
}
