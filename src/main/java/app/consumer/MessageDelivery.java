/*
 * Holds one polled message together with the queue it was read from and the consumer id parsed
 * from that queue name. The polling handler creates it for a worker, and reads the queue name back
 * in onMessage to remove the message and re-poll.
 */
package app.consumer;

import annotations.NotNull;
import publish.PublishMessage;

public class MessageDelivery {

    private final @NotNull PublishMessage message;
    private final @NotNull String queueName;
    private final @NotNull String consumerId;

    public MessageDelivery(final @NotNull PublishMessage message, final @NotNull String queueName, final @NotNull String consumerId) {
        this.message = message;
        this.queueName = queueName;
        this.consumerId = consumerId;
    }

    public @NotNull PublishMessage getMessage() {
        return message;
    }

    public @NotNull String getQueueName() {
        return queueName;
    }

    public @NotNull String getConsumerId() {
        return consumerId;
    }
}
