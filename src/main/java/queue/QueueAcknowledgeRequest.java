/*
 * Immutable carrier of one queue readout for replication: the constructor stores its seven values
 * as given, with no checks or copies, and each getter returns its value unchanged. The queue name
 * is also the routing key, so every readout of a queue shares a key with the other requests keyed
 * by that same queue name.
 */
package queue;

import annotations.NotNull;
import annotations.Nullable;

import clock.VectorClock;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;

import request.FlowDescriptor;

/**
 * Replicates a readout of a queue: the packet ids and unique ids of the QoS 1 and 2 entries read, the unique ids of
 * the QoS 0 entries read, the origin VectorClock and the optional acknowledging id.
 */
public class QueueAcknowledgeRequest implements FlowDescriptor {

    @NotNull private final String queueName;
    private final boolean shared;
    /**
     * packetIds and uniqueIds are separate collections, and nothing here checks that their lengths
     * match or that their positions line up.
     */
    @NotNull private final ImmutableIntArray packetIds;
    @NotNull private final ImmutableList<String> uniqueIds;
    @NotNull private final ImmutableList<String> qos0Ids;
    @NotNull private final VectorClock origin;
    /**
     * This is the only nullable field; a null is stored and returned as is.
     */
    @Nullable private final String acknowledge;

    public QueueAcknowledgeRequest(
            @NotNull final String queueName,
            final boolean shared,
            @NotNull final ImmutableIntArray packetIds,
            @NotNull final ImmutableList<String> uniqueIds,
            @NotNull final ImmutableList<String> qos0Ids,
            @NotNull final VectorClock origin,
            @Nullable final String acknowledge) {
        this.queueName = queueName;
        this.shared = shared;
        this.packetIds = packetIds;
        this.uniqueIds = uniqueIds;
        this.qos0Ids = qos0Ids;
        this.origin = origin;
        this.acknowledge = acknowledge;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }

    @NotNull
    public ImmutableList<String> getUniqueIds() {
        return uniqueIds;
    }

    @NotNull
    public ImmutableList<String> getQos0Ids() {
        return qos0Ids;
    }

    @NotNull
    public VectorClock getOrigin() {
        return origin;
    }

    @Nullable
    public String getAcknowledge() {
        return acknowledge;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        // A fixed name, the same for every instance, whereas getKey varies with the queue.
        return "QueueAcknowledgeRequest";
    }
}
