/*
 * Carries an extension message between nodes: the identifier picks the callback on the receiving
 * node, the options travel with it, and the payload bytes ride along unchanged.
 */
package app.message.request;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

import request.Request;

/**
 * An extension's message to the callback registered under the identifier on another node.
 */
public class MessageRequest implements Request {

    private final @NotNull String identifier;
    private final @NotNull ExtensionMessageOptions options;
    /**
     * The constructor stores the caller's array and getMessage returns that same array, so a
     * change made to it on either side is seen by the other.
     */
    private final @NotNull byte[] message;

    public MessageRequest(final @NotNull String identifier, final @NotNull ExtensionMessageOptions options, final @NotNull byte[] message) {
        this.identifier = identifier;
        this.options = options;
        this.message = message;
    }

    public @NotNull String getIdentifier() {
        return identifier;
    }

    public @NotNull ExtensionMessageOptions getOptions() {
        return options;
    }

    public @NotNull byte[] getMessage() {
        return message;
    }
}
