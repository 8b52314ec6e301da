package queue;

import annotations.NotNull3;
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

    @NotNull3 private final String queueName;
    private final boolean shared;
    @NotNull3 private final ImmutableIntArray packetIds;
    @NotNull3 private final ImmutableList<String> uniqueIds;
    @NotNull3 private final ImmutableList<String> qos0Ids;
    @NotNull3 private final VectorClock origin;
    @Nullable private final String acknowledge;

    public QueueAcknowledgeRequest(
            @NotNull3 final String queueName,
            final boolean shared,
            @NotNull3 final ImmutableIntArray packetIds,
            @NotNull3 final ImmutableList<String> uniqueIds,
            @NotNull3 final ImmutableList<String> qos0Ids,
            @NotNull3 final VectorClock origin,
            @Nullable final String acknowledge) {
        this.queueName = queueName;
        this.shared = shared;
        this.packetIds = packetIds;
        this.uniqueIds = uniqueIds;
        this.qos0Ids = qos0Ids;
        this.origin = origin;
        this.acknowledge = acknowledge;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull3
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }

    @NotNull3
    public ImmutableList<String> getUniqueIds() {
        return uniqueIds;
    }

    @NotNull3
    public ImmutableList<String> getQos0Ids() {
        return qos0Ids;
    }

    @NotNull3
    public VectorClock getOrigin() {
        return origin;
    }

    @Nullable
    public String getAcknowledge() {
        return acknowledge;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueAcknowledgeRequest";
    }
}
