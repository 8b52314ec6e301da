/*
 * Stand-in for the extension SDK's login input (the SDK is the maker's published artifact and is
 * not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The credentials entered on the control center login.
 */
public interface ControlCenterLoginInput {

    @NotNull String getUsername();

    @NotNull String getPassword();
}
