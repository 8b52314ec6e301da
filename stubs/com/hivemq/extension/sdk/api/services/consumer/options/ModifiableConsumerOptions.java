/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * The topic filters of a registered consumer, which may be changed while it runs.
 */
public interface ModifiableConsumerOptions extends ConsumerOptions {

    @NotNull CompletableFuture<Void> addTopicFilter(@NotNull String topicFilter);

    @NotNull CompletableFuture<Void> removeTopicFilter(@NotNull String topicFilter);
}
