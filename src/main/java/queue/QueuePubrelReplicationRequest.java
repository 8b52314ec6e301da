/*
 * Immutable FlowDescriptor pairing a queue name and an int packet id with the originating
 * VectorClock, an optional client id and optional retain, expiry and delay values. It holds the
 * same optional fields as QueuePubrelRequest plus the client id and the VectorClock. The key is
 * the queue name.
 */
package queue;

import annotations.NotNull;

import clock.VectorClock;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.FlowDescriptor;

public class QueuePubrelReplicationRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final int packetId;
    @Nullable
    private final String clientId;
    @NotNull
    private final VectorClock origin;
    /**
     * Boxed Boolean and Long types let each of retain, expiry and delay be null. A caller that
     * unboxes the result of getRetain, getExpiry or getDelay must check for null first, or the
     * unboxing throws NullPointerException.
     */
    @Nullable
    private final Boolean retain;
    @Nullable
    private final Long expiry;
    @Nullable
    private final Long delay;

    public QueuePubrelReplicationRequest(
            @NotNull final String queueName,
            final int packetId,
            @Nullable final String clientId,
            @NotNull final VectorClock origin,
            @Nullable final Boolean retain,
            @Nullable final Long expiry,
            @Nullable final Long delay) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.clientId = clientId;
        this.origin = origin;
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
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public VectorClock getOrigin() {
        return origin;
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
        return "QueuePubrelReplicationRequest";
    }
}
