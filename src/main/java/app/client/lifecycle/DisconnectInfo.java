/*
 * Immutable holder for the reason code, reason string and user properties of a disconnect. It is
 * filled from a DISCONNECT packet, from explicit values plus an optional event payload, or with
 * all three fields null.
 */
package app.client.lifecycle;

import annotations.Nullable;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import disconnect.DisconnectPacket;

import events.EventPayload;

import reasoncodes.ReasonCodeConverter;

public class DisconnectInfo {

    private final @Nullable DisconnectedReasonCode reasonCode;
    private final @Nullable String reasonString;
    private final @Nullable UserProperties userProperties;

    public DisconnectInfo() {
        // null resolves to the one-argument DisconnectPacket constructor, so all three fields end
        // up null.
        this(null);
    }

    public DisconnectInfo(final @Nullable DisconnectedReasonCode reasonCode, final @Nullable String reasonString, final @Nullable EventPayload cause) {
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        // User properties come only from the cause payload. Without a cause they are null, not an
        // empty set.
        if (cause != null) {
            this.userProperties = cause.toUserProperties();
        } else {
            this.userProperties = null;
        }
    }

    public DisconnectInfo(final @Nullable DisconnectPacket disconnectPacket) {
        if (disconnectPacket != null) {
            // The packet's reason code is turned into the extension SDK type by
            // ReasonCodeConverter.
            reasonCode = ReasonCodeConverter.toDisconnectedReasonCode(disconnectPacket.getReasonCode());
            reasonString = disconnectPacket.getReasonString();
            userProperties = disconnectPacket.getUserProperties().toUserProperties();
        } else {
            reasonCode = null;
            reasonString = null;
            userProperties = null;
        }

    }

    public @Nullable DisconnectedReasonCode getReasonCode() {
        return reasonCode;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @Nullable UserProperties getUserProperties() {
        return userProperties;
    }
}
