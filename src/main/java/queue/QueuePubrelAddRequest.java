/*
 * Holds a queue name, a packet id, an optional unique id and an origin clock, all set once in the
 * constructor and returned by plain getters. Every request for one queue name gets the same
 * routing key through getKey.
 */
package queue;

import annotations.NotNull;
import annotations.Nullable;

import clock.VectorClock;

import request.FlowDescriptor;

/**
 * Replicates removing an entry by packet id from a client queue; the unique id picks the entry on conflict.
 */
public class QueuePubrelAddRequest implements FlowDescriptor {

    @NotNull private final String queueName;
    /**
     * A plain int with no range check, so any value is kept, including zero or a negative number.
     */
    private final int packetId;
    /**
     * May be null, so callers must check it before use.
     */
    @Nullable private final String uniqueId;
    @NotNull private final VectorClock origin;

    public QueuePubrelAddRequest(
            @NotNull final String queueName,
            final int packetId,
            @Nullable final String uniqueId,
            @NotNull final VectorClock origin) {
        this.queueName = queueName;
        this.packetId = packetId;
        this.uniqueId = uniqueId;
        this.origin = origin;
    }

    @NotNull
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
        return "QueuePubrelAddRequest";
    }
}
