package queue;

import annotations.NotNull;

import request.FlowDescriptor;

/**
 * Adds a PUBREL for the packet id to a client queue on the node that owns the queue.
 */
public class QueueRemovalRequest implements FlowDescriptor {

    @NotNull private final String queueName;
    private final int packetId;

    public QueueRemovalRequest(
            @NotNull final String queueName,
            final int packetId) {
        this.queueName = queueName;
        this.packetId = packetId;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public int getPacketId() {
        return packetId;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueRemovalRequest";
    }
}
