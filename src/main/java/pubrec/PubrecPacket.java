/*
 * Holds the fields of a PUBREC. Value equality covers all four fields.
 */
package pubrec;

import enums.Aggregate;
import events.EventPayload;
import packets.Packet;

import java.util.Objects;

/**
 * A PUBREC: packet identifier, reason code, reason string and user properties.
 */
public class PubrecPacket implements Packet {

    private final int packetIdentifier;
    private final Aggregate reasonCode;
    private final String reasonString;
    private final EventPayload userProperties;


    /**
     * A PUBREC with only an identifier has a SUCCESS reason, no reason string and empty user
     * properties.
     */
    public PubrecPacket(final int packetIdentifier) {
        this(packetIdentifier, Aggregate.SUCCESS, null, EventPayload.EMPTY);
    }

    public PubrecPacket(final int packetIdentifier, final Aggregate reasonCode, final String reasonString,
                 final EventPayload userProperties) {
        this.packetIdentifier = packetIdentifier;
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public Aggregate getReasonCode() {
        return reasonCode;
    }

    public String getReasonString() {
        return reasonString;
    }

    public EventPayload getUserProperties() {
        return userProperties;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PubrecPacket that = (PubrecPacket) o;
        // The reason code is compared by reference. The other two objects are compared with
        // Objects.equals, so two null reason strings count as equal.
        return packetIdentifier == that.packetIdentifier && reasonCode == that.reasonCode
                && Objects.equals(reasonString, that.reasonString) && Objects.equals(userProperties, that.userProperties);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal packets hash alike.
        return Objects.hash(packetIdentifier, reasonCode, reasonString, userProperties);
    }
}
