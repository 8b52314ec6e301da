/*
 * Immutable FlowDescriptor identifying a packet id within a named queue, with optional retain,
 * expiry and delay values. There are two constructors: one takes only the queue name and packet
 * id, and the other also sets the three optional values. The key is the queue name.
 */
package queue;

import annotations.NotNull;
import annotations.Nullable;

import request.FlowDescriptor;

public class QueuePubrelRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final int packetId;
    @Nullable
    private final Boolean retain;
    @Nullable
    private final Long expiry;
    @Nullable
    private final Long delay;

    /**
     * Short form that sets retain, expiry and delay all to null, the same as calling the
     * five-argument constructor with null for each.
     */
    public QueuePubrelRequest(
            @NotNull final String queueName,
            final int packetId) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.retain = null;
        this.expiry = null;
        this.delay = null;
    }

    /**
     * Each of the three optional values may be null independently; for example, retain can be
     * given while expiry and delay stay null.
     */
    public QueuePubrelRequest(
            @NotNull final String queueName,
            final int packetId,
            @Nullable final Boolean retain,
            @Nullable final Long expiry,
            @Nullable final Long delay) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.retain = retain;
        this.expiry = expiry;
        this.delay = delay;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public int getPacketId() {
        return packetId;
    }

    @Nullable
    public Boolean getRetain() {
        return retain;
    }

    @Nullable
    public Long getExpiry() {
        return expiry;
    }

    @Nullable
    public Long getDelay() {
        return delay;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueuePubrelRequest";
    }
}
