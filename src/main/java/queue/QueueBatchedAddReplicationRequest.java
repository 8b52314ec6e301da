/*
 * Batched form of the replicated add: one FlowDescriptor carrying a List of PublishMessage for a
 * single named queue. It also holds durable and persistent flags, a long expiry, the replication
 * Mode and the originating VectorClock. The expiry, Mode, VectorClock and flags apply to the whole
 * batch, because each is held once rather than per message. The key is the queue name, so a batch
 * is keyed like a single QueueAddReplicationRequest for the same queue.
 */
package queue;

import annotations.NotNull;

import config.QueueConfig.Mode;

import clock.VectorClock;

import publish.PublishMessage;

import java.util.List;

import request.FlowDescriptor;

public class QueueBatchedAddReplicationRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final boolean durable;
    @NotNull
    private final List<PublishMessage> messages;
    private final long expiry;
    @NotNull
    private final Mode replicationMode;
    @NotNull
    private final VectorClock origin;
    private final boolean persistent;


    public QueueBatchedAddReplicationRequest(
            @NotNull final String queueName,
            final boolean durable,
            @NotNull final List<PublishMessage> messages,
            final long expiry,
            @NotNull final Mode replicationMode,
            @NotNull final VectorClock origin,
            final boolean persistent) {

        this.durable = durable;
        this.queueName = queueName;
        // The list is kept by reference and getMessages returns that same object, so any later
        // change to that list is visible through this request.
        this.messages = messages;
        this.expiry = expiry;
        this.replicationMode = replicationMode;
        this.origin = origin;
        this.persistent = persistent;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull
    public List<PublishMessage> getMessages() {
        return messages;
    }

    public long getExpiry() {
        return expiry;
    }

    @NotNull
    public Mode getReplicationMode() {
        return replicationMode;
    }

    public boolean getPersistent() {
        return persistent;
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
        return "QueueBatchedAddReplicationRequest";
    }
}
