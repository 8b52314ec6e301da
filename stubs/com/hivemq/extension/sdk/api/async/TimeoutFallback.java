/*
 * Stand-in for the extension SDK's enum of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.async;

/**
 * What an asynchronous extension decision turns into when its timeout passes.
 */
public enum TimeoutFallback {
    SUCCESS,
    FAILURE
}
