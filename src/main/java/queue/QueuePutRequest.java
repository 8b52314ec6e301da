package queue;

import annotations.NotNull3;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates removing the in-flight marker of a node (the share name) from a queue, with the origin VectorClock.
 */
public class QueuePutRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    @NotNull3
    private final String shareName;
    @NotNull3
    private final VectorClock origin;

    public QueuePutRequest(
            @NotNull3 final String queueName,
            @NotNull3 final String shareName,
            @NotNull3 final VectorClock origin) {

        this.queueName = queueName;
        this.shareName = shareName;
        this.origin = origin;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    @NotNull3
    public String getShareName() {
        return shareName;
    }

    @NotNull3
    public VectorClock getOrigin() {
        return origin;
    }

    /**
     * Keyed by queueName, not shareName, so removals for different shares of one queue share a
     * key.
     */
    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueuePutRequest";
    }
}
