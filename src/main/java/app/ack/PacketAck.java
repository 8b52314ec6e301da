package app.ack;

import packets.PacketType;

/**
 * Common view of acknowledgement packets, identified only by their packet type.
 */
public interface PacketAck {
    PacketType getPacketType();
}
