package queue;

import annotations.NotNull3;

import request.FlowDescriptor;

/**
 * Adds a PUBREL for the packet id to a client queue on the node that owns the queue.
 */
public class QueueRemovalRequest implements FlowDescriptor {

    @NotNull3 private final String queueName;
    private final int packetId;

    public QueueRemovalRequest(
            @NotNull3 final String queueName,
            final int packetId) {
        this.queueName = queueName;
        this.packetId = packetId;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public int getPacketId() {
        return packetId;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueRemovalRequest";
    }
}
