package queue;

import annotations.NotNull;

import com.google.common.primitives.ImmutableIntArray;

import request.FlowDescriptor;

/**
 * Asks the owner of a client for the messages of a queue that are in flight under the given
 * packet ids, all of them when none is given (answered by InflightMessagesHandler).
 */
public class InflightMessagesRequest implements FlowDescriptor {

    @NotNull
    private final String nodeId;
    @NotNull
    private final String queueName;
    private final boolean durable;
    @NotNull
    private final ImmutableIntArray packetIds;

    public InflightMessagesRequest(@NotNull final String nodeId, @NotNull final String queueName, final boolean durable,
                                   @NotNull final ImmutableIntArray packetIds) {
        this.nodeId = nodeId;
        this.queueName = queueName;
        this.durable = durable;
        this.packetIds = packetIds;
    }

    @NotNull
    public String getNodeId() {
        return nodeId;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }

    @Override
    @NotNull
    public String getKey() {
        return nodeId;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "InflightMessagesRequest";
    }
}
