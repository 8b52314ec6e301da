/*
 * Feeds the first bytes of a connection to SslOnNonSslListenerHandler in an embedded Netty
 * channel. A real TLS ClientHello, made by the JDK's SSLEngine in client mode, must get the
 * channel closed with nothing passed on. An MQTT CONNECT must pass through, and the handler must
 * leave the pipeline after that first check.
 */
package ssl;

import connection.ConnectionRejector;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SslOnNonSslListenerHandlerTest {

    @Test
    void tlsHelloOnPlainListenerClosesTheConnection() throws Exception {
        final SSLEngine client = SSLContext.getDefault().createSSLEngine("127.0.0.1", 1883);
        client.setUseClientMode(true);
        final ByteBuffer hello = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
        // Wrapping an empty buffer on a fresh client-mode engine writes its first handshake
        // record, the ClientHello, into hello; flip then makes those bytes readable.
        client.wrap(ByteBuffer.allocate(0), hello);
        hello.flip();

        final EmbeddedChannel channel = new EmbeddedChannel(new SslOnNonSslListenerHandler(new ConnectionRejector()));
        channel.writeInbound(Unpooled.wrappedBuffer(hello));

        assertFalse(channel.isOpen());
        assertNull(channel.readInbound());
    }

    @Test
    void mqttConnectPassesAndTheCheckLeavesThePipeline() {
        // CONNECT, remaining length 16, protocol name "MQTT", level 4, clean session, keep alive 60, client id "c"
        final byte[] connect = {0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 1, 'c'};
        final EmbeddedChannel channel = new EmbeddedChannel(new SslOnNonSslListenerHandler(new ConnectionRejector()));
        channel.writeInbound(Unpooled.wrappedBuffer(connect));

        assertTrue(channel.isOpen());
        // Once a connection has passed, the handler is no longer in the pipeline, so later bytes
        // on it are not inspected again.
        assertNull(channel.pipeline().get(SslOnNonSslListenerHandler.class));
        assertTrue(channel.readInbound() != null);
    }
}
