/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

/**
 * Builds consumer options from topic filters or from other options.
 */
public interface ConsumerOptionsBuilder {

    @NotNull ConsumerOptionsBuilder fromConsumerOptions(@NotNull ConsumerOptions consumerOptions);

    @NotNull ConsumerOptionsBuilder topicFilters(@NotNull String... topicFilters);

    @NotNull ConsumerOptions build();
}
