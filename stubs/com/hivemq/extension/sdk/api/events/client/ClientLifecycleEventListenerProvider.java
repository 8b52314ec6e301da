/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.events.client;

/**
 * An extension's source of client lifecycle listeners. The node's code only keeps providers per
 * extension and tells the channels when one is removed, so no member of it is called.
 */
public interface ClientLifecycleEventListenerProvider {
}
