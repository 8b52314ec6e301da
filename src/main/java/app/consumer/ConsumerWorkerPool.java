package app.consumer;

import annotations.NotNull;

import com.google.common.collect.ImmutableList;

/**
 * The consumer workers; a queue's messages always go to the worker its name maps to.
 */
public interface ConsumerWorkerPool {

    @NotNull ImmutableList<ConsumerWorker> getWorkers();

    void addConsumer(@NotNull String id, @NotNull ConsumerRegistration consumerRegistration);

    void removeConsumer(@NotNull String id);
}
