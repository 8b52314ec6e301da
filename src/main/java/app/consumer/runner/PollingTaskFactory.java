/*
 * Builds one ConsumerPollTask per worker, handing each the worker together with the shared
 * authentication context, metric registry and config reader.
 */
package app.consumer.runner;

import annotations.NotNull;

import app.config.ConfigReader;
import app.consumer.ConsumerWorker;
import app.consumer.SubscriptionHandler;

import com.codahale.metrics.MetricRegistry;

import extensiontasks.AuthenticationContext;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes the loop that runs on a worker's thread and hands its deliveries to the consumers.
 */
@Singleton
public class PollingTaskFactory {

    private final @NotNull AuthenticationContext context;
    /**
     * A Provider, so the subscription handler is resolved only when create runs, not when this
     * singleton is constructed.
     */
    private final @NotNull Provider<SubscriptionHandler> subscriptionHandler;
    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConfigReader configReader;

    @Inject
    public PollingTaskFactory(final @NotNull AuthenticationContext context, final @NotNull Provider<SubscriptionHandler> subscriptionHandler,
                              final @NotNull MetricRegistry metricRegistry, final @NotNull ConfigReader configReader) {
        this.context = context;
        this.subscriptionHandler = subscriptionHandler;
        this.metricRegistry = metricRegistry;
        this.configReader = configReader;
    }

    public @NotNull ConsumerPollTask create(final @NotNull ConsumerWorker worker) {
        // The handler is fetched from the provider on every call; whether calls share one instance
        // depends on how its binding, PollingSubscriptionHandler in ConsumerModule, is scoped.
        return new ConsumerPollTask(worker, context, subscriptionHandler.get(), metricRegistry, configReader);
    }
}
