/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Optional;

/**
 * One node's answer to a broadcast: whether a callback took it, and the bytes it responded with.
 */
public interface ExtensionMessageResponse {

    @NotNull String getNodeId();

    boolean isSuccessful();

    @NotNull Optional<byte[]> getResponse();
}
