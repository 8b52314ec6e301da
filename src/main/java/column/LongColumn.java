/*
 * Immutable value holding a PUBCOMP's packet identifier, reason code, reason string and user
 * properties, with value equality over all four fields. The one-argument constructor fills in
 * SortOrder.SUCCESS, no reason string and EventPayload.EMPTY, so a plain acknowledgement needs
 * only the identifier.
 */
package column;

import enums.SortOrder;
import events.EventPayload;

import java.util.Objects;

/**
 * A PUBCOMP: packet identifier, reason code, reason string and user properties.
 */
public class LongColumn {

    private final int packetIdentifier;
    private final SortOrder reasonCode;
    private final String reasonString;
    private final EventPayload userProperties;


    /**
     * Two columns built this way with the same identifier compare equal, since the other three
     * fields get identical defaults.
     */
    public LongColumn(final int packetIdentifier) {
        this(packetIdentifier, SortOrder.SUCCESS, null, EventPayload.EMPTY);
    }

    public LongColumn(final int packetIdentifier, final SortOrder reasonCode, final String reasonString,
                 final EventPayload userProperties) {
        this.packetIdentifier = packetIdentifier;
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public SortOrder getReasonCode() {
        return reasonCode;
    }

    public String getReasonString() {
        return reasonString;
    }

    public EventPayload getUserProperties() {
        return userProperties;
    }


    /**
     * Requires the exact same runtime class, so a subclass instance never equals a LongColumn. The
     * reason string may be null and is compared with Objects.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LongColumn that = (LongColumn) o;
        return packetIdentifier == that.packetIdentifier && reasonCode == that.reasonCode
                && Objects.equals(reasonString, that.reasonString) && Objects.equals(userProperties, that.userProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(packetIdentifier, reasonCode, reasonString, userProperties);
    }
}
