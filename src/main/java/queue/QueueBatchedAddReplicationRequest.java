package queue;

import annotations.NotNull3;

import config.QueueConfig.Mode;

import clock.VectorClock;

import publish.PublishMessage;

import java.util.List;

import request.FlowDescriptor;

/**
 * Batched form of QueueAddReplicationRequest. One expiry, mode, origin and flag set apply to every
 * message in the list.
 */
public class QueueBatchedAddReplicationRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    private final boolean durable;
    @NotNull3
    private final List<PublishMessage> messages;
    private final long expiry;
    @NotNull3
    private final Mode replicationMode;
    @NotNull3
    private final VectorClock origin;
    private final boolean persistent;


    /**
     * The list is stored by reference, not copied, so later changes by the caller show in
     * getMessages. An empty list is not rejected.
     */
    public QueueBatchedAddReplicationRequest(
            @NotNull3 final String queueName,
            final boolean durable,
            @NotNull3 final List<PublishMessage> messages,
            final long expiry,
            @NotNull3 final Mode replicationMode,
            @NotNull3 final VectorClock origin,
            final boolean persistent) {

        this.durable = durable;
        this.queueName = queueName;
        this.messages = messages;
        this.expiry = expiry;
        this.replicationMode = replicationMode;
        this.origin = origin;
        this.persistent = persistent;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull3
    public List<PublishMessage> getMessages() {
        return messages;
    }

    public long getExpiry() {
        return expiry;
    }

    @NotNull3
    public Mode getReplicationMode() {
        return replicationMode;
    }

    public boolean getPersistent() {
        return persistent;
    }

    @NotNull3
    public VectorClock getOrigin() {
        return origin;
    }

    /**
     * Keyed by queueName, like the single-message replication request.
     */
    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueBatchedAddReplicationRequest";
    }
}
