package queue;

import annotations.NotNull3;

import com.google.common.primitives.ImmutableIntArray;

import request.FlowDescriptor;

/**
 * Asks the owner of a client for the messages of a queue that are in flight under the given
 * packet ids, all of them when none is given (answered by InflightMessagesHandler).
 */
public class InflightMessagesRequest implements FlowDescriptor {

    @NotNull3
    private final String nodeId;
    @NotNull3
    private final String queueName;
    private final boolean durable;
    @NotNull3
    private final ImmutableIntArray packetIds;

    public InflightMessagesRequest(@NotNull3 final String nodeId, @NotNull3 final String queueName, final boolean durable,
                                   @NotNull3 final ImmutableIntArray packetIds) {
        this.nodeId = nodeId;
        this.queueName = queueName;
        this.durable = durable;
        this.packetIds = packetIds;
    }

    @NotNull3
    public String getNodeId() {
        return nodeId;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull3
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }

    @Override
    @NotNull3
    public String getKey() {
        return nodeId;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "InflightMessagesRequest";
    }
}
