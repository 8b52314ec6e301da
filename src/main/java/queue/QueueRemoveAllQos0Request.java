/*
 * Immutable record of a request to drop the QoS 0 entries of one queue, carrying the queue name, a
 * shared flag and the origin clock. Its fields match QueueRemoveRequest, and both use the queue
 * name as key, so only the request name and the class tell the two apart.
 */
package queue;

import annotations.NotNull;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates removing every QoS 0 entry of a queue: queue name, shared flag and the origin VectorClock.
 */
public class QueueRemoveAllQos0Request implements FlowDescriptor {

    @NotNull private final String queueName;
    private final boolean shared;
    @NotNull private final VectorClock origin;

    public QueueRemoveAllQos0Request(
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
        return "QueueRemoveAllQos0Request";
    }
}
