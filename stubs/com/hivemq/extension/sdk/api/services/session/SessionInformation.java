/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.session;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * What an extension is told about one client session.
 */
public interface SessionInformation {

    @NotNull String getClientIdentifier();

    long getSessionExpiryInterval();

    boolean isConnected();
}
