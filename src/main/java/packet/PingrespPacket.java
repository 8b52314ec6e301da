package packet;

import packets.Packet;

/**
 * An MQTT PINGRESP; it has no content.
 */
public class PingrespPacket implements Packet {

    public static final PingrespPacket INSTANCE = new PingrespPacket();
}
