package app.consumer;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Subscribes consumers to topic filters and delivers the messages of their queues: a queue that
 * got messages is polled, each polled message is handed on and removed once delivered.
 */
public interface SubscriptionHandler {

    @NotNull
    ListenableFuture<Void> subscribe(@NotNull String consumerId, @NotNull String topicFilter);

    @NotNull
    ListenableFuture<Void> unsubscribe(@NotNull String consumerId, @NotNull String topicFilter);

    /**
     * A message of a consumer queue was delivered.
     */
    void onMessage(@NotNull MessageDelivery messageDelivery);

    /**
     * The consumer queue holds new messages.
     */
    void onQueueChanged(@NotNull String queueName);

    void schedulePoll();
}
