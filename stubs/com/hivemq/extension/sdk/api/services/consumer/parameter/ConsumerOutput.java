/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.Duration;

/**
 * Lets a consumer finish a message later: the message is acknowledged on {@link Async#resume()} or
 * when the timeout passes.
 */
public interface ConsumerOutput {

    @NotNull Async async(@NotNull Duration timeout);

    interface Async {
        void resume();
    }
}
