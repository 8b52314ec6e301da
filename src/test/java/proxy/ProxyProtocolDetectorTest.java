/*
 * Feeds bytes through an EmbeddedChannel set up like a listener, with ProxyProtocolDetector first
 * and MqttDecoder after it. Each test sends a PROXY protocol version 1 or 2 header followed by an
 * MQTT CONNECT, or a CONNECT alone. It then checks the proxy attributes on the channel, the
 * handlers left in the pipeline, and that the CONNECT still decodes. One test puts a recording
 * handler named ssl_handler between the two to check what the detector passes on after the header.
 */
package proxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.haproxy.HAProxyTLV;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttDecoder;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import util.AttributeKeys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyProtocolDetectorTest {

    /**
     * A complete CONNECT packet. Each test expects MqttDecoder to turn it into MqttConnectMessage,
     * which shows that the detector consumed none of its bytes.
     */
    private static final byte[] CONNECT = {0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 1, 'c'};

    private static EmbeddedChannel listenerChannel() {
        final EmbeddedChannel channel = new EmbeddedChannel();
        // The handlers are added under fixed names, and one test looks up these names later.
        channel.pipeline().addLast("proxy_protocol_detector", new ProxyProtocolDetector());
        channel.pipeline().addLast("mqtt_message_decoder", new MqttDecoder());
        return channel;
    }

    @Test
    void v1HeaderSetsAddressesAndTheConnectFollows() {
        final EmbeddedChannel channel = listenerChannel();
        final ByteBuf in = Unpooled.buffer();
        // Header and CONNECT arrive in one buffer, so the detector has to split them within a
        // single read.
        in.writeBytes("PROXY TCP4 192.168.0.1 192.168.0.11 56324 1883\r\n".getBytes(StandardCharsets.US_ASCII));
        in.writeBytes(CONNECT);
        channel.writeInbound(in);

        assertEquals(true, channel.attr(AttributeKeys.PROXY_ENABLED).get());
        assertEquals("192.168.0.1", channel.attr(AttributeKeys.PROXY_SOURCE_ADDRESS).get());
        assertEquals(56324, channel.attr(AttributeKeys.PROXY_SOURCE_PORT).get());
        assertEquals("192.168.0.11", channel.attr(AttributeKeys.PROXY_DESTINATION_ADDRESS).get());
        assertEquals(1883, channel.attr(AttributeKeys.PROXY_DESTINATION_PORT).get());
        // The protocol attribute joins address family and transport, here IPv4 and TCP.
        assertEquals("IPv4 TCP", channel.attr(AttributeKeys.PROXY_PROTOCOL).get());
        assertInstanceOf(MqttConnectMessage.class, channel.readInbound());
    }

    @Test
    void v1UnknownPassesNoAddresses() {
        final EmbeddedChannel channel = listenerChannel();
        final ByteBuf in = Unpooled.buffer();
        // An UNKNOWN header carries no addresses: PROXY_ENABLED stays unset, but the CONNECT after
        // the header still decodes.
        in.writeBytes("PROXY UNKNOWN\r\n".getBytes(StandardCharsets.US_ASCII));
        in.writeBytes(CONNECT);
        channel.writeInbound(in);

        assertNull(channel.attr(AttributeKeys.PROXY_ENABLED).get());
        assertInstanceOf(MqttConnectMessage.class, channel.readInbound());
    }

    @Test
    void v2HeaderSetsAddressesAndTlvs() {
        final byte[] authority = "broker.local".getBytes(StandardCharsets.US_ASCII);
        final ByteBuf in = Unpooled.buffer();
        in.writeBytes(new byte[]{0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A});
        in.writeByte(0x21); // version 2, PROXY
        in.writeByte(0x11); // TCP over IPv4
        // The length counts the bytes after this field: 4 + 4 for the addresses and 2 + 2 for the
        // ports make 12, plus 3 for the TLV type and length, plus 12 bytes of authority, giving
        // 27.
        in.writeShort(12 + 3 + authority.length);
        in.writeBytes(new byte[]{10, 0, 0, 7}).writeBytes(new byte[]{10, 0, 0, 1});
        in.writeShort(40000).writeShort(1883);
        // One TLV of type 0x02 with a two-byte length. The test expects it reported as
        // PP2_TYPE_AUTHORITY with the same content.
        in.writeByte(0x02).writeShort(authority.length).writeBytes(authority);
        in.writeBytes(CONNECT);

        final EmbeddedChannel channel = listenerChannel();
        channel.writeInbound(in);

        assertEquals("10.0.0.7", channel.attr(AttributeKeys.PROXY_SOURCE_ADDRESS).get());
        assertEquals(40000, channel.attr(AttributeKeys.PROXY_SOURCE_PORT).get());
        final List<HaProxyTlv> tlvs = channel.attr(AttributeKeys.PROXY_TLVS).get();
        assertEquals(1, tlvs.size());
        assertEquals(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, tlvs.get(0).getType());
        assertArrayEquals(authority, tlvs.get(0).getContent());
        assertInstanceOf(MqttConnectMessage.class, channel.readInbound());
    }

    @Test
    void plainMqttLeavesNoProxyHandlers() {
        final EmbeddedChannel channel = listenerChannel();
        // Without a header, the detector takes itself out of the pipeline, adds no
        // proxy_protocol_handler and leaves the attribute unset.
        channel.writeInbound(Unpooled.wrappedBuffer(CONNECT));

        assertNull(channel.pipeline().get(ProxyProtocolDetector.class));
        assertNull(channel.pipeline().get("proxy_protocol_handler"));
        assertNull(channel.attr(AttributeKeys.PROXY_ENABLED).get());
        assertTrue(channel.readInbound() instanceof MqttConnectMessage);
    }

    @Test
    void onTlsListenerTheHeaderIsTakenBeforeTheHandshake() {
        final EmbeddedChannel channel = new EmbeddedChannel();
        final List<Object> tlsBytes = new java.util.ArrayList<>();
        channel.pipeline().addLast("proxy_protocol_detector", new ProxyProtocolDetector());
        // Records each message instead of passing it on, so the test sees exactly what reaches
        // this position.
        channel.pipeline().addLast("ssl_handler", new io.netty.channel.ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(final io.netty.channel.ChannelHandlerContext ctx, final Object msg) {
                tlsBytes.add(msg);
            }
        });
        channel.pipeline().addLast("mqtt_message_decoder", new MqttDecoder());
        final ByteBuf in = Unpooled.buffer();
        in.writeBytes("PROXY TCP4 192.168.0.1 192.168.0.11 56324 8883\r\n".getBytes(StandardCharsets.US_ASCII));
        // Three bytes follow the header in the same buffer.
        in.writeBytes(new byte[]{0x16, 0x03, 0x01});
        channel.writeInbound(in);

        assertEquals("192.168.0.1", channel.attr(AttributeKeys.PROXY_SOURCE_ADDRESS).get());
        // ssl_handler gets one buffer holding only those three bytes, so the header was taken off
        // in full before anything reached it.
        assertEquals(1, tlsBytes.size());
        assertEquals(Unpooled.wrappedBuffer(new byte[]{0x16, 0x03, 0x01}), tlsBytes.get(0));
    }
}
