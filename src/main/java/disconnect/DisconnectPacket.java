package disconnect;

import annotations.NotNull;
import annotations.Nullable;
import events.EventPayload;
import packets.Packet;
import reason.DisconnectReasonCode;

/**
 * An MQTT DISCONNECT. MQTT 3.1.1 clients send neither reason code nor reason string, so those
 * read NORMAL_DISCONNECTION and null.
 */
public class DisconnectPacket implements Packet {

    private final @NotNull DisconnectReasonCode reasonCode;
    private final @Nullable String reasonString;

    public DisconnectPacket() {
        this(DisconnectReasonCode.NORMAL_DISCONNECTION, null);
    }

    public DisconnectPacket(final @NotNull DisconnectReasonCode reasonCode, final @Nullable String reasonString) {
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
    }

    public @NotNull DisconnectReasonCode getReasonCode() {
        return reasonCode;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    /** No user properties are read from or written into a DISCONNECT: always empty. */
    public @NotNull EventPayload getUserProperties() {
        return EventPayload.EMPTY;
    }
}
