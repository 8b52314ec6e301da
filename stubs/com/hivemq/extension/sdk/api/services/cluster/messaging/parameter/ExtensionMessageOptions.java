/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

/**
 * How a message is broadcast, and the string options it carries.
 */
public interface ExtensionMessageOptions {

    @NotNull BroadcastMode getBroadcastMode();

    @NotNull Map<String, String> get();
}
