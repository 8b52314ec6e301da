/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A message received from another node's extension; {@link #respond} answers it once.
 */
public interface ExtensionMessage {

    void respond(@Nullable byte[] message);

    @NotNull byte[] receive();

    @NotNull ExtensionMessageOptions getExtensionMessageOptions();
}
