/*
 * Stand-in for the extension SDK's enum of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.packets.general;

/**
 * The reason a client was disconnected, as extensions see it.
 */
public enum DisconnectedReasonCode {
    NORMAL_DISCONNECTION,
    ADMINISTRATIVE_ACTION
}
