/*
 * Holds a PUBREL, which can be built from an identifier alone, from an identifier with start and
 * end times, from a queue event, or from all four protocol fields. Start and end come back under
 * two names each: getStart/getTimestamp and getEnd/getMessageExpiryInterval. All fields stay
 * mutable through the Backend and Packet setters.
 */
package pubrel;

import backend.Backend;
import enums.Encoding;
import event.Event;
import event.Event2;
import events.EventPayload;
import packets.Packet;

import java.util.Objects;

/**
 * A PUBREL: packet identifier, reason code, reason string and user properties; start and end are
 * optional times kept with a queued PUBREL: its timestamp and its message expiry interval.
 */
public class PubrelPacket implements Backend, Packet {

    private int packetIdentifier;
    private Encoding reasonCode;
    private String reasonString;
    private EventPayload userProperties;
    private Long start;
    private Long end;

    /**
     * Defaults are a SUCCESS reason, no reason string, empty user properties, and null start and
     * end.
     */
    public PubrelPacket(final int packetIdentifier) {
        this(packetIdentifier, Encoding.SUCCESS, null, EventPayload.EMPTY);
    }

    public PubrelPacket(final int packetIdentifier, final Long start, final Long end) {
        // The defaults are set first, so only the times differ from a plain identifier-only
        // PUBREL.
        this(packetIdentifier);
        this.start = start;
        this.end = end;
    }

    /**
     * The PUBREL an event of a queue stands for; an {@link Event2} keeps its reason and properties.
     */
    public PubrelPacket(final Event event) {
        // Any event gives its packet id. Only an Event2 replaces the defaults: its type becomes
        // the reason code, its topic the reason string and its payload the user properties. Start
        // and end stay null either way.
        this(event.getPacketId());
        if (event instanceof Event2) {
            final Event2 event2 = (Event2) event;
            this.reasonCode = event2.getType();
            this.reasonString = event2.getTopic();
            this.userProperties = event2.getPayload();
        }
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

    @Override
    public int getPacketId() {
        return packetIdentifier;
    }

    @Override
    public void setPacketId(final int packetId) {
        this.packetIdentifier = packetId;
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

    public Long getTimestamp() {
        return start;
    }

    public Long getMessageExpiryInterval() {
        return end;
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
        // Start and end are left out, so packets differing only in their times hash alike but are
        // not equal, which keeps equals and hashCode consistent.
        return Objects.hash(packetIdentifier, reasonCode, reasonString, userProperties);
    }
}
