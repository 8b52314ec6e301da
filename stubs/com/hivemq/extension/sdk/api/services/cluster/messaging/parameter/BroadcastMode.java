/*
 * Stand-in for the extension SDK's enum of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

/**
 * Which nodes a broadcast reaches: all of them, or all but the sending node.
 */
public enum BroadcastMode {
    ALL,
    OTHERS
}
