/*
 * Stand-in for the extension SDK's enum of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.auth.parameter;

/**
 * Whether a client's publishes are charged by the overload protection.
 */
public enum OverloadProtectionThrottlingLevel {
    DEFAULT,
    NONE
}
