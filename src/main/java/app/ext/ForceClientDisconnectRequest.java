/*
 * Immutable Request naming a client to disconnect, with a flag for sending the will, a
 * DisconnectSource reason, an optional message and a long timestamp. It implements Request rather
 * than FlowDescriptor, so unlike the keyed requests in this package it has no getKey.
 */
package app.ext;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ClientSessionPersistence.DisconnectSource;

import request.Request;

public class ForceClientDisconnectRequest implements Request {

    @NotNull
    private final String clientId;
    private final boolean sendWill;
    @NotNull
    private final DisconnectSource reason;
    /**
     * This is the only nullable field, so callers of getMessage must handle null.
     */
    @Nullable
    private final String message;
    private final long timestamp;

    /**
     * The constructor checks no argument and stores each value as given, so a null clientId or
     * reason is not rejected here.
     */
    public ForceClientDisconnectRequest(
                                        @NotNull final String clientId,
                                        final boolean sendWill,
                                        @NotNull final DisconnectSource reason,
                                        @Nullable final String message,
                                        final long timestamp) {
        this.clientId = clientId;
        this.sendWill = sendWill;
        this.reason = reason;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "ForceClientDisconnectRequest";
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public boolean getSendWill() {
        return sendWill;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NotNull
    public DisconnectSource getReason() {
        return reason;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
