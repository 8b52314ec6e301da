package flowcontrol;

import app.row.ByteIterableUtil;

import util.ByteUtils;

import java.nio.charset.StandardCharsets;

import jetbrains.exodus.ByteIterable;

import annotations.NotNull;

/**
 * Key layout: the topic's UTF-8 bytes, two zero bytes, then the packet id in two bytes. Topic
 * "a/b" with id 5 gives a 7-byte key. All entries of one topic share the topic-plus-separator
 * prefix.
 */
public class KeyCodec {

    /**
     * Encodes a key as the UTF-8 bytes of the topic, followed by a two-byte zero separator and the
     * packet id written as two bytes.
     */
    @NotNull
    ByteIterable encodeKey(@NotNull final XodusMessageFlowStore.FlowKey key) {
        // get the topic byte array
        byte[] topic = key.getTopic().getBytes(StandardCharsets.UTF_8);

        // allocate enough room for the topic, separator and the packid
        byte[] flowKey = new byte[topic.length + 4];

        // copy the topic
        System.arraycopy(topic, 0, flowKey, 0, topic.length);

        // create a two-byte zero separator
        ByteUtils.writeShort(00, flowKey, topic.length);

        // add the packet id to the key
        ByteUtils.writeShort(key.getPacketId(), flowKey, topic.length + 2);

        // return the value as as iterable
        return ByteIterableUtil.wrap(flowKey);
    }

    /**
     * Assumes the layout above: the topic is everything except the last four bytes, so input
     * shorter than four bytes cannot be decoded.
     */
    @NotNull
    XodusMessageFlowStore.FlowKey decodeKey(@NotNull final ByteIterable packetId) {
        // put it in a byte array
        byte[] bytes = ByteIterableUtil.toBytes(packetId);
        // calculate the length of the topic by excluding the separator and the packet id
        int length = packetId.getLength() - 4;
        // decode the topic string
        String topic = new String(bytes, 0, length, StandardCharsets.UTF_8);
        // decode the packet id that follows the topic and the separator
        int packetId2 = ByteUtils.readShort(bytes, length + 2);
        // return the decoded message flow key type
        return new XodusMessageFlowStore.FlowKey(topic, packetId2);
    }
}
