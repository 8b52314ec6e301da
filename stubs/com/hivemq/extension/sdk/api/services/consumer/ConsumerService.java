/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Registers message consumers: each gets the messages published to its topic filters, shared
 * between the nodes of the cluster.
 */
public interface ConsumerService {

    @NotNull CompletableFuture<Void> registerConsumer(@NotNull String consumerId, @NotNull ConsumerOptions consumerOptions,
            @NotNull MessageConsumerProvider messageConsumerProvider);

    @NotNull CompletableFuture<Void> removeConsumer(@NotNull String consumerIdentifier);

    @NotNull Map<String, ModifiableConsumerOptions> getConsumers();

    @NotNull Optional<ModifiableConsumerOptions> getConsumerOptions(@NotNull String consumerIdentifier);
}
