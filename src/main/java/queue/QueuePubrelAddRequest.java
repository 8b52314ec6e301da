package queue;

import annotations.NotNull3;
import annotations.Nullable;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates removing an entry by packet id from a client queue; the unique id picks the entry on conflict.
 */
public class QueuePubrelAddRequest implements FlowDescriptor {

    @NotNull3 private final String queueName;
    private final int packetId;
    @Nullable private final String uniqueId;
    @NotNull3 private final VectorClock origin;

    public QueuePubrelAddRequest(
            @NotNull3 final String queueName,
            final int packetId,
            @Nullable final String uniqueId,
            @NotNull3 final VectorClock origin) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.uniqueId = uniqueId;
        this.origin = origin;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public int getPacketId() {
        return packetId;
    }

    @Nullable
    public String getUniqueId() {
        return uniqueId;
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
        return "QueuePubrelAddRequest";
    }
}
