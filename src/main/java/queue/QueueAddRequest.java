/*
 * Immutable FlowDescriptor asking to add one PublishMessage to a named queue, with durable, shared
 * and persistent flags. getKey returns the queue name, the same value as getQueueName, so requests
 * for one queue share a key.
 */
package queue;

import annotations.NotNull;

import publish.PublishMessage;

import request.FlowDescriptor;

public class QueueAddRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    private final boolean durable;
    @NotNull
    private final PublishMessage queueMessage;
    private final boolean shared;
    private final boolean persistent;

    public QueueAddRequest(
            @NotNull final String queueName,
            final boolean durable,
            @NotNull final PublishMessage queueMessage,
            final boolean shared,
            final boolean persistent) {

        this.durable = durable;
        this.queueName = queueName;
        this.queueMessage = queueMessage;
        this.shared = shared;
        this.persistent = persistent;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull
    public PublishMessage getQueueMessage() {
        return queueMessage;
    }

    public boolean getShared() {
        return shared;
    }

    public boolean getPersistent() {
        return persistent;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueAddRequest";
    }
}
