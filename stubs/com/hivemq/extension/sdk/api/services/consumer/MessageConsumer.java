/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

/**
 * Handles one message of a consumer's topic filters.
 */
public interface MessageConsumer {

    void consume(@NotNull ConsumerInput consumerInput, @NotNull ConsumerOutput consumerOutput);
}
