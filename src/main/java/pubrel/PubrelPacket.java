package pubrel;

import backend.Backend;
import enums.Encoding;
import events.EventPayload;

import java.util.Objects;

/**
 * A PUBREL: packet identifier, reason code, reason string and user properties; start and end are
 * optional times kept with a queued PUBREL.
 */
public class PubrelPacket implements Backend {

    private final int packetIdentifier;
    private final Encoding reasonCode;
    private final String reasonString;
    private final EventPayload userProperties;
    private Long start;
    private Long end;

    public PubrelPacket(final int packetIdentifier) {
        this(packetIdentifier, Encoding.SUCCESS, null, EventPayload.EMPTY);
    }

    public PubrelPacket(final int packetIdentifier, final Encoding reasonCode, final String reasonString,
                 final EventPayload userProperties) {
        this.packetIdentifier = packetIdentifier;
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public Encoding getReasonCode() {
        return reasonCode;
    }

    public String getReasonString() {
        return reasonString;
    }

    public EventPayload getUserProperties() {
        return userProperties;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(final Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(final Long end) {
        this.end = end;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PubrelPacket that = (PubrelPacket) o;
        return packetIdentifier == that.packetIdentifier && reasonCode == that.reasonCode
                && Objects.equals(reasonString, that.reasonString) && Objects.equals(userProperties, that.userProperties)
                && Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packetIdentifier, reasonCode, reasonString, userProperties);
    }
}
