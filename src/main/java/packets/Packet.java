package packets;

/**
 * An MQTT control packet. {@link app.mqtt.packet.PacketType} maps each packet class to its type;
 * trace recordings match and write packets by this type.
 */
public interface Packet {
}
