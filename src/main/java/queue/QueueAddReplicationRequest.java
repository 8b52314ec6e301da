/*
 * Immutable FlowDescriptor describing one PublishMessage to add to a named queue as a replication
 * step. Alongside the message it carries durable and persistent flags, a long expiry, the
 * replication Mode and the VectorClock it originates from. Compared with QueueAddRequest it adds
 * the expiry, Mode and VectorClock but has no shared flag. Its key is the queue name, so every
 * request for one queue reports the same key.
 */
package queue;

import annotations.NotNull;

import config.QueueConfig.Mode;

import clock.VectorClock;

import publish.PublishMessage;

import request.FlowDescriptor;

public class QueueAddReplicationRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final boolean durable;
    @NotNull
    private final PublishMessage queueMessage;
    private final long expiry;
    @NotNull
    private final Mode replicationMode;
    @NotNull
    private final VectorClock origin;
    private final boolean persistent;

    public QueueAddReplicationRequest(
            @NotNull final String queueName,
            final boolean durable,
            @NotNull final PublishMessage queueMessage,
            final long expiry,
            @NotNull final Mode replicationMode,
            @NotNull final VectorClock origin,
            final boolean persistent) {

        // The assignment order differs from the parameter order but has no effect, because each
        // field is set exactly once from its own parameter.
        this.durable = durable;
        this.queueName = queueName;
        this.queueMessage = queueMessage;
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
    public PublishMessage getQueueMessage() {
        return queueMessage;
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
        return "QueueAddReplicationRequest";
    }
}
