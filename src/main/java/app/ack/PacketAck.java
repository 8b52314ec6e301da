/*
 * Marks an acknowledgement by the packet type it answers.
 */
package app.ack;

import app.mqtt.packet.PacketType;

public interface PacketAck {
    PacketType getPacketType();
}
