/*
 * Batched form of QueueAddRequest: a List of PublishMessage for one named queue, sharing a single
 * durable flag and a single shared flag. Unlike the single add it carries no persistent flag. The
 * key is the queue name.
 */
package queue;

import annotations.NotNull;

import publish.PublishMessage;

import java.util.List;

import request.FlowDescriptor;

public class QueueBatchedAddRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final boolean durable;
    @NotNull
    private final List<PublishMessage> messages;
    private final boolean shared;

    public QueueBatchedAddRequest(
            @NotNull final String queueName,
            final boolean durable,
            @NotNull final List<PublishMessage> messages,
            final boolean shared) {

        this.durable = durable;
        this.queueName = queueName;
        // The list is stored as given, not copied, and getMessages returns that same instance.
        this.messages = messages;
        this.shared = shared;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull
    public List<PublishMessage> getMessages() {
        return messages;
    }

    public boolean getShared() {
        return shared;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueBatchedAddRequest";
    }
}
