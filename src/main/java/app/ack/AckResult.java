/*
 * Contract for an acknowledgement's outcome: a reason code, a reason string and user properties,
 * with SUCCESS as the default reason code.
 */
package app.ack;

import annotations.NotNull;
import codes.DataType;
import events.EventPayload;
import app.mqtt.packet.PacketType;

public interface AckResult {
    DataType DEFAULT_REASON_CODE = DataType.SUCCESS;

    @NotNull
    DataType getReasonCode();

    @NotNull
    String getReasonString();

    @NotNull
    EventPayload getUserProperties();

    PacketType getPacketType();
}
