/*
 * Pairs a consumer's options with the provider that ConsumerWorkerImpl.addConsumer calls to create
 * that consumer's message consumer; both are fixed at construction and returned as given.
 */
package app.consumer;

import annotations.NotNull;

import app.consumer2.ConsumerOptions2;

import com.hivemq.extension.sdk.api.services.consumer.MessageConsumerProvider;

/**
 * A registered consumer: its options (topic filters) and the provider of its message consumers.
 */
public class ConsumerRegistration {

    private final @NotNull ConsumerOptions2 options;
    private final @NotNull MessageConsumerProvider provider;

    public ConsumerRegistration(final @NotNull ConsumerOptions2 options, final @NotNull MessageConsumerProvider provider) {
        this.options = options;
        this.provider = provider;
    }

    public @NotNull ConsumerOptions2 getOptions() {
        return options;
    }

    public @NotNull MessageConsumerProvider getProvider() {
        return provider;
    }
}
