/*
 * Holds one worker's state: an unbounded first-in-first-out queue of deliveries, a map from
 * consumer id to the message consumer made for it, and an in-flight counter. Deliveries are added
 * by enqueue and taken, blocking, by take; this class only exposes the in-flight counter and never
 * changes it itself.
 */
package app.consumer;

import annotations.NotNull;
import annotations.Nullable;

import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A worker's deliveries in arrival order and one message consumer per registered consumer, made by
 * the consumer's provider when the consumer is added.
 */
public class ConsumerWorkerImpl implements ConsumerWorker {

    private final @NotNull BlockingQueue<MessageDelivery> deliveries = new LinkedBlockingQueue<>();
    private final @NotNull Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final @NotNull AtomicInteger inFlight = new AtomicInteger();

    @Override
    public void enqueue(final @NotNull MessageDelivery delivery) {
        deliveries.add(delivery);
    }

    @Override
    public @NotNull MessageDelivery take() throws InterruptedException {
        return deliveries.take();
    }

    @Override
    public int size() {
        return deliveries.size();
    }

    @Override
    public int getItemCount() {
        // Sums two separately read values, e.g. 3 queued and 2 in flight gives 5; under concurrent
        // use it is a momentary figure.
        return deliveries.size() + inFlight.get();
    }

    @Override
    public @NotNull AtomicInteger getInFlightCount() {
        return inFlight;
    }

    @Override
    public @Nullable MessageConsumer getConsumer(final @NotNull String consumerId) {
        return consumers.get(consumerId);
    }

    @Override
    public void addConsumer(final @NotNull String id, final @NotNull ConsumerRegistration registration) {
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            // The provider's own class loader is the context loader while it creates the consumer,
            // and finally restores the previous loader even if creation throws; adding an id twice
            // replaces the earlier consumer.
            Thread.currentThread().setContextClassLoader(registration.getProvider().getClass().getClassLoader());
            consumers.put(id, registration.getProvider().createMessageConsumer());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Override
    public void removeConsumer(final @NotNull String id) {
        consumers.remove(id);
    }
}
