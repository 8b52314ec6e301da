/*
 * Root of the project's MQTT packet classes. The nested AbstractAckBase keeps the fields every
 * acknowledgement shares: packet identifier, reason code, reason string and user properties. The
 * reason code type is generic so that each acknowledgement kind uses its own code type. All fields
 * are final and set once in the constructor.
 */
package messages;

import annotations.NotNull;
import annotations.Nullable;
import events.EventPayload;
import packets.Packet;

/**
 * The base of the project's MQTT packets.
 */
public abstract class AbstractPacket implements Packet {

    /**
     * An acknowledgement: packet identifier, reason code, optional reason string and user properties.
     *
     * @param <R> the type of the reason code
     */
    public abstract static class AbstractAckBase<R> extends AbstractPacket {

        /**
         * Stored as given; no range check is made here.
         */
        private final int packetIdentifier;
        private final @NotNull R reasonCode;
        /**
         * Null when the acknowledgement carries no reason string.
         */
        private final @Nullable String reasonString;
        private final @NotNull EventPayload userProperties;

        protected AbstractAckBase(final int packetIdentifier,
                                  final @NotNull R reasonCode,
                                  final @Nullable String reasonString,
                                  final @NotNull EventPayload userProperties) {
            this.packetIdentifier = packetIdentifier;
            this.reasonCode = reasonCode;
            this.reasonString = reasonString;
            this.userProperties = userProperties;
        }

        public int getPacketIdentifier() {
            return packetIdentifier;
        }

        /**
         * Protected, so each subclass decides how to expose its reason code publicly.
         */
        protected @NotNull R reasonCode() {
            return reasonCode;
        }

        public @Nullable String getReasonString() {
            return reasonString;
        }

        public @NotNull EventPayload getUserProperties() {
            return userProperties;
        }
    }
}
