/*
 * Starts a lone node through TestNodes with cluster port 19301 and MQTT port 19300, starts its
 * MQTT listener, and connects client c1 over MQTT 5. The test then clicks DisconnectClientListener
 * and checks three things: the client receives a DISCONNECT with reason 0x98, its channel closes,
 * and the session store reports c1 as no longer connected.
 */
package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.binding.ClientSessionStore;
import app.connect.MqttListener;
import app.ui.TestUi;

import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttReasonCodeAndPropertiesVariableHeader;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Disconnect Client" of the client detail closes the connection of an MQTT 5 client, with a DISCONNECT
 * of reason ADMINISTRATIVE_ACTION, on a lone node started as the start wires it.
 */
class DisconnectClientListenerTest {

    @TempDir
    File dataDir;

    @Test
    void disconnect_client_closes_the_connection() throws Exception {
        // TestNodes.node starts the stores and the cluster but not the MQTT listener, so the
        // listener is started separately below; the extra pair puts it on 19300, apart from the
        // cluster port.
        final Injector injector = TestNodes.node(dataDir, "broker-cluster", 19301, "127.0.0.1[19301]", "mqtt.listener.port", "19300");
        final EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // The listener's start() returns the address to connect to, and the constructor
            // already asserts the CONNACK, so c1 is connected before the click.
            final TestNodes.MqttClient client = new TestNodes.MqttClient(group, injector.getInstance(MqttListener.class).start(), "c1",
                    MqttVersion.MQTT_5, false);
            final ClientSessionStore sessions = injector.getInstance(ClientSessionStore.class);

            // The click event is passed as null.
            new DisconnectClientListener(new TestUi(), "c1", false, true, sessions).buttonClick(null);

            final MqttMessage disconnect = client.next();
            assertEquals(MqttMessageType.DISCONNECT, disconnect.fixedHeader().messageType());
            assertEquals((byte) 0x98, ((MqttReasonCodeAndPropertiesVariableHeader) disconnect.variableHeader()).reasonCode());
            // await gives false if the channel is still open after ten seconds, which fails the
            // test.
            assertTrue(client.channel.closeFuture().await(10, TimeUnit.SECONDS));
            assertFalse(Futures.getUnchecked(sessions.isClientConnected("c1")));
        } finally {
            // The event loop and the node are both shut down in finally, so they stop even when an
            // assertion fails.
            group.shutdownGracefully();
            TestNodes.stop(injector);
        }
    }
}
