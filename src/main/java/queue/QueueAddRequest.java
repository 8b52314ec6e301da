package queue;

import annotations.NotNull3;

import publish.PublishMessage;

import request.FlowDescriptor;

/**
 * Request to add one message to a named queue; durable, shared and persistent are independent
 * flags.
 */
public class QueueAddRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    private final boolean durable;
    @NotNull3
    private final PublishMessage queueMessage;
    private final boolean shared;
    private final boolean persistent;

    /**
     * durable, shared and persistent are all booleans, so swapping any two at a call site still
     * compiles.
     */
    public QueueAddRequest(
            @NotNull3 final String queueName,
            final boolean durable,
            @NotNull3 final PublishMessage queueMessage,
            final boolean shared,
            final boolean persistent) {

        this.durable = durable;
        this.queueName = queueName;
        this.queueMessage = queueMessage;
        this.shared = shared;
        this.persistent = persistent;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    public boolean getDurable() {
        return durable;
    }

    @NotNull3
    public PublishMessage getQueueMessage() {
        return queueMessage;
    }

    public boolean getShared() {
        return shared;
    }

    public boolean getPersistent() {
        return persistent;
    }

    /**
     * Keyed by queueName, so all adds to the same queue share one key.
     */
    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueAddRequest";
    }
}
