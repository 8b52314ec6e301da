package queue;

import annotations.NotNull3;
import annotations.Nullable3;

import request.FlowDescriptor;

/**
 * Pubrel for one packet id in a named queue; retain, expiry and delay are optional.
 */
public class QueuePubrelRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    private final int packetId;
    @Nullable3
    private final Boolean retain;
    @Nullable3
    private final Long expiry;
    @Nullable3
    private final Long delay;

    /**
     * Short form that leaves retain, expiry and delay null, the same as passing null for all three
     * to the full constructor.
     */
    public QueuePubrelRequest(
            @NotNull3 final String queueName,
            final int packetId) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.retain = null;
        this.expiry = null;
        this.delay = null;
    }

    public QueuePubrelRequest(
            @NotNull3 final String queueName,
            final int packetId,
            @Nullable3 final Boolean retain,
            @Nullable3 final Long expiry,
            @Nullable3 final Long delay) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.retain = retain;
        this.expiry = expiry;
        this.delay = delay;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public int getPacketId() {
        return packetId;
    }

    @Nullable3
    public Boolean getRetain() {
        return retain;
    }

    @Nullable3
    public Long getExpiry() {
        return expiry;
    }

    @Nullable3
    public Long getDelay() {
        return delay;
    }

    /**
     * Keyed by queueName, so pubrels for different packet ids in one queue share a key.
     */
    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueuePubrelRequest";
    }
}
