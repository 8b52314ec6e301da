package auth;

import packets.Packet;

/**
 * An MQTT 5 AUTH packet of an enhanced authentication exchange. The listener reads MQTT 3.1 and
 * 3.1.1, so it never builds one; the type is listed by PacketType.
 */
public class AuthPacket implements Packet {
}
