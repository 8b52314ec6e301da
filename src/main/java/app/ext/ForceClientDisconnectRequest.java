package app.ext;

import annotations.NotNull3;
import annotations.Nullable3;

import app.binding.ClientSessionPersistence.DisconnectSource;

import request.Request;

/**
 * Request to disconnect a client. It implements Request rather than FlowDescriptor, and this class
 * defines no getKey.
 */
public class ForceClientDisconnectRequest implements Request {

    @NotNull3
    private final String clientId;
    private final boolean sendWill;
    @NotNull3
    private final DisconnectSource reason;
    /**
     * This may be null while reason never is, so callers can use getReason directly but must check
     * getMessage.
     */
    @Nullable3
    private final String message;
    /**
     * Stored as given; no unit or range is checked here.
     */
    private final long timestamp;

    public ForceClientDisconnectRequest(
                                        @NotNull3 final String clientId,
                                        final boolean sendWill,
                                        @NotNull3 final DisconnectSource reason,
                                        @Nullable3 final String message,
                                        final long timestamp) {
        this.clientId = clientId;
        this.sendWill = sendWill;
        this.reason = reason;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "ForceClientDisconnectRequest";
    }

    @NotNull3
    public String getClientId() {
        return clientId;
    }

    public boolean getSendWill() {
        return sendWill;
    }

    @Nullable3
    public String getMessage() {
        return message;
    }

    @NotNull3
    public DisconnectSource getReason() {
        return reason;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
