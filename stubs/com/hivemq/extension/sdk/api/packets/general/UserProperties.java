/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.packets.general;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * The user properties of a packet, as extensions see them.
 */
public interface UserProperties {

    @NotNull List<String> getAllForName(@NotNull String name);
}
