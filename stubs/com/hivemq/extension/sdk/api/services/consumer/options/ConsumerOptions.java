/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * The topic filters of a consumer.
 */
public interface ConsumerOptions {

    @NotNull Set<String> getTopicFilters();
}
