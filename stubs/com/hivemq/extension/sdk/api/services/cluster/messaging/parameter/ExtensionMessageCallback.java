/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Receives the messages sent to the identifier it is registered under.
 */
public interface ExtensionMessageCallback {

    void receive(@NotNull ExtensionMessage message);
}
