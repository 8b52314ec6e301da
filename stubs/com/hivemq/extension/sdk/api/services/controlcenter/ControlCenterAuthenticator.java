/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * An extension's decision on a control center login.
 */
public interface ControlCenterAuthenticator {

    void onLogin(@NotNull ControlCenterLoginInput input, @NotNull ControlCenterLoginOutput output);
}
