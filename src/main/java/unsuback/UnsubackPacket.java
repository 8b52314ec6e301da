/*
 * Immutable value holding only the packet identifier, which under MQTT matches that of the
 * UNSUBSCRIBE being answered.
 */
package unsuback;

import packets.Packet;

/**
 * The answer to an UNSUBSCRIBE.
 */
public class UnsubackPacket implements Packet {

    private final int packetIdentifier;

    public UnsubackPacket(final int packetIdentifier) {
        this.packetIdentifier = packetIdentifier;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }
}
