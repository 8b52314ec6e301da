/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Makes the message consumer that a consumer worker hands its messages to.
 */
public interface MessageConsumerProvider {

    @NotNull MessageConsumer createMessageConsumer();
}
