package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestNodes;
import app.connect.MqttListener;
import com.google.inject.Injector;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttVersion;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import protocol.ProtocolVersion;

/**
 * The client detail's connection values are the client's: its own address (the PROXY header's source when it came
 * through a proxy), the MQTT version of its CONNECT and the name of the listener that accepted it.
 */
class ConnectedClientAddressTest {

    @TempDir
    File dataDir;

    /**
     * Builds the raw CONNECT bytes by writing the message through netty's MQTT encoder in an
     * embedded channel and copying out the single buffer it produces.
     */
    private static byte[] connect(final String clientId, final MqttVersion version) {
        final EmbeddedChannel encoder = new EmbeddedChannel(MqttEncoder.INSTANCE);
        encoder.writeOutbound(MqttMessageBuilders.connect().clientId(clientId).protocolVersion(version).cleanSession(true).build());
        final ByteBuf bytes = encoder.readOutbound();
        final byte[] out = new byte[bytes.readableBytes()];
        bytes.readBytes(out);
        // The buffer came out of the channel, so this code must release it once the bytes are
        // copied.
        bytes.release();
        return out;
    }

    private static Socket open(final InetSocketAddress listener, final String from, final String header, final byte[] connect)
            throws Exception {
        // Binding the local side to the given loopback address makes that address the source the
        // broker sees for a direct connection.
        final Socket socket = new Socket(listener.getAddress(), listener.getPort(), InetAddress.getByName(from), 0);
        // For a direct client the header is empty and nothing is written, so the CONNECT bytes
        // come first on the wire.
        socket.getOutputStream().write(header.getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(connect);
        // Only the first byte is read: 0x20 is the CONNACK fixed-header byte (packet type 2 in the
        // high nibble), so the broker has accepted the session before the test asks about it.
        assertEquals(0x20, socket.getInputStream().read(), "CONNACK");
        return socket;
    }

    private static ConnectedClient connected(final ClientQueryService clients, final String clientId) throws Exception {
        // The connected client is set asynchronously after CONNACK, so this polls up to 100 times
        // at 50 ms, about 5 seconds, then returns whatever is there, possibly null.
        for (int i = 0; i < 100 && clients.getClientState(clientId).getConnectedClient() == null; i++) {
            Thread.sleep(50);
        }
        return clients.getClientState(clientId).getConnectedClient();
    }

    @Test
    void connection_values_are_the_clients_own() throws Exception {
        final Injector node = TestNodes.node(dataDir, "broker-cluster", 29001, "127.0.0.1[29001]", "mqtt.listener.port", "29000");
        // The listener is started by hand, and its bound address is what both sockets connect to.
        final InetSocketAddress listener = node.getInstance(MqttListener.class).start();
        final ClientQueryService clients = node.getInstance(ClientQueryService.class);
        try (Socket direct = open(listener, "127.0.0.2", "", connect("direct", MqttVersion.MQTT_3_1_1));
             Socket proxied = open(listener, "127.0.0.1", "PROXY TCP4 10.1.2.3 127.0.0.1 40000 29000\r\n",
                     connect("proxied", MqttVersion.MQTT_5))) {
            final ConnectedClient first = connected(clients, "direct");
            assertEquals("127.0.0.2", first.getIpAddress());
            assertEquals(ProtocolVersion.MQTTv3_1_1, first.getMqttVersion());
            // The listener name is asserted only for the direct client.
            assertEquals("tcp-listener", first.getListenerName());

            final ConnectedClient second = connected(clients, "proxied");
            assertEquals("10.1.2.3", second.getIpAddress());
            assertEquals(ProtocolVersion.MQTTv5, second.getMqttVersion());
        } finally {
            // The node is stopped before it is disconnected, and both steps run even if an
            // assertion fails.
            TestNodes.stop(node);
            TestNodes.disconnect(node);
        }
    }
}
