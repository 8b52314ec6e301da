/*
 * A publish acknowledgement keeps its packet identifier, reason code, optional reason string and
 * user properties in the shared ack base class. It always reports itself as PUBACK.
 */
package app.ack;

import annotations.NotNull;
import annotations.Nullable;
import codes.DataType;
import messages.AbstractPacket;
import events.EventPayload;
import app.mqtt.packet.PacketType;

public class PubAck extends AbstractPacket.AbstractAckBase<DataType> implements PacketAck, AckResult {

    public PubAck(final int packetIdentifier) {
        // Short form: success, with no reason string and no user properties.
        super(packetIdentifier, DataType.SUCCESS, null, EventPayload.EMPTY);
    }

    public PubAck(final int packetIdentifier,
                   @NotNull final DataType reasonCode,
                   @Nullable final String reasonString,
                   @NotNull final EventPayload userProperties) {

        super(packetIdentifier, reasonCode, reasonString, userProperties);
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PUBACK;
    }

    @Override
    public @NotNull DataType getReasonCode() {
        return super.reasonCode();
    }
}
