package queue;

import annotations.NotNull;

import request.FlowDescriptor;

/**
 * Asks the owner of a shared queue to give the messages marked in flight for a node back to the
 * queue (answered by SharedInflightResetHandler).
 */
public class SharedInflightResetRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    @NotNull
    private final String nodeId;

    public SharedInflightResetRequest(@NotNull final String queueName, @NotNull final String nodeId) {
        this.queueName = queueName;
        this.nodeId = nodeId;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    @NotNull
    public String getNodeId() {
        return nodeId;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }
}
