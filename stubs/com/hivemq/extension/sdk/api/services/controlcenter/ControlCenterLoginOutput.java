/*
 * Stand-in for the extension SDK's login output (the SDK is the maker's published artifact and is
 * not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;

import java.time.Duration;
import java.util.Set;

/**
 * The decision of one authenticator: succeed (optionally with roles), fail, or leave it to the next
 * authenticator or the local user store. {@link #async} defers the decision until
 * {@link Async#resume()} or the timeout, whose fallback then decides.
 */
public interface ControlCenterLoginOutput {

    void authenticateSuccessfully();

    void authenticateSuccessfully(@NotNull Set<String> roles);

    void failAuthentication();

    void nextExtensionOrDefault();

    @NotNull Async async(@NotNull Duration timeout, @NotNull TimeoutFallback fallback);

    interface Async {
        void resume();
    }
}
