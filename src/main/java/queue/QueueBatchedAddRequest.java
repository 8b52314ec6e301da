package queue;

import annotations.NotNull3;

import publish.PublishMessage;

import java.util.List;

import request.FlowDescriptor;

/**
 * Batched form of QueueAddRequest for many messages to one queue; unlike it, this has no
 * persistent flag.
 */
public class QueueBatchedAddRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    private final boolean durable;
    @NotNull3
    private final List<PublishMessage> messages;
    private final boolean shared;

    /**
     * The messages list is kept by reference and may be empty; durable and shared apply to every
     * message in it.
     */
    public QueueBatchedAddRequest(
            @NotNull3 final String queueName,
            final boolean durable,
            @NotNull3 final List<PublishMessage> messages,
            final boolean shared) {

        this.durable = durable;
        this.queueName = queueName;
        this.messages = messages;
        this.shared = shared;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull3
    public List<PublishMessage> getMessages() {
        return messages;
    }

    public boolean getShared() {
        return shared;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueBatchedAddRequest";
    }
}
