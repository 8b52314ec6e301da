/*
 * Stand-in for the extension SDK's exception of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * No session exists for the client id.
 */
public class NoSuchClientIdException extends Exception {

    private final @NotNull String clientId;

    /**
     * @param writableStackTrace whether a stack trace is recorded
     */
    public NoSuchClientIdException(final @NotNull String clientId, final boolean writableStackTrace) {
        super("No session found for client id " + clientId, null, false, writableStackTrace);
        this.clientId = clientId;
    }

    public @NotNull String getClientId() {
        return clientId;
    }
}
