package app.consumer;

import annotations.NotNull;
import annotations.Nullable;

import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One worker: the deliveries polled for it, waiting to be handed to their consumer, and the
 * message consumer of each registered consumer.
 */
public interface ConsumerWorker {

    void enqueue(@NotNull MessageDelivery delivery);

    /**
     * Waits for the next delivery.
     */
    @NotNull MessageDelivery take() throws InterruptedException;

    /**
     * The deliveries waiting.
     */
    int size();

    /**
     * The deliveries waiting plus those handed to a consumer that has not finished them yet.
     */
    int getItemCount();

    @NotNull AtomicInteger getInFlightCount();

    @Nullable MessageConsumer getConsumer(@NotNull String consumerId);

    void addConsumer(@NotNull String id, @NotNull ConsumerRegistration registration);

    void removeConsumer(@NotNull String id);
}
