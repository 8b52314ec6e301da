/*
 * Maps each packet kind to the Packet subclass that carries it and to an integer code, and looks
 * kinds up in either direction. Both lookups scan values() one by one and return null when nothing
 * matches, so callers must handle an unknown code or class.
 */
package app.mqtt.packet;

import annotations.NotNull;
import pubcomp.PubcompPacket;
import publish.PublishMessage;
import pubrec.PubrecPacket;
import pubrel.PubrelPacket;
import suback.SubackPacket;
import subscribe.Subscribe;
import unsuback.UnsubackPacket;
import unsubscribe.Unsubscribe;
import auth.AuthPacket;
import packet.ConnackPacket;
import connect.ConnectMessage;
import disconnect.DisconnectPacket;
import packets.Packet;
import packet.PingreqPacket;
import packet.PingrespPacket;
import app.ack.PubAck;

public enum PacketType {
    CONNECT(ConnectMessage.class, 0),
    CONNACK(ConnackPacket.class, 1),
    SUBSCRIBE(Subscribe.class, 2),
    SUBACK(SubackPacket.class, 3),
    PUBLISH(PublishMessage.class, 4),
    PUBACK(PubAck.class, 5),
    PUBREC(PubrecPacket.class, 6),
    PUBREL(PubrelPacket.class, 7),
    PUBCOMP(PubcompPacket.class, 8),
    UNSUBSCRIBE(Unsubscribe.class, 9),
    UNSUBACK(UnsubackPacket.class, 10),
    PINGREQ(PingreqPacket.class, 11),
    PINGRESP(PingrespPacket.class, 12),
    DISCONNECT(DisconnectPacket.class, 13),
    AUTH(AuthPacket.class, 14);


    @NotNull
    private final Class<? extends Packet> packetClass;
    /**
     * Codes run from 0 to 14 in declaration order and are all distinct, so fromCode can match at
     * most one constant.
     */
    private final int code;

    PacketType(@NotNull Class<? extends Packet> packetClass, int code) {
        this.packetClass = packetClass;
        this.code = code;
    }

    /**
     * Returns null for any code outside 0 to 14, for example -1 or 15.
     */
    public static PacketType fromCode(int code) {
        for (PacketType t : PacketType.values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }

    @NotNull
    public Class<? extends Packet> getPacketClass() {
        return packetClass;
    }

    public int getCode() {
        return code;
    }

    /**
     * Compares classes with equals, so only the exact registered class matches and any other class
     * returns null.
     */
    public static PacketType fromPacketClass(@NotNull Class<? extends Packet> packetClass){
        for (PacketType packetType : PacketType.values()) {
            if(packetType.packetClass.equals(packetClass)){
                return packetType;
            }
        }
        return null;
    }
}
