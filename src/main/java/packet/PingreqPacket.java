package packet;

import packets.Packet;

/**
 * An MQTT PINGREQ; it has no content.
 */
public class PingreqPacket implements Packet {

    public static final PingreqPacket INSTANCE = new PingreqPacket();
}
