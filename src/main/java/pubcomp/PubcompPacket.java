package pubcomp;

import packets.Packet;

/**
 * The last packet of a QoS 2 flow: the answer to a PUBREL.
 */
public class PubcompPacket implements Packet {

    private final int packetIdentifier;

    public PubcompPacket(final int packetIdentifier) {
        this.packetIdentifier = packetIdentifier;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }
}
