/*
 * Two nodes in one cluster, with MQTT listeners on 21900 and 21901, are started once for the whole
 * class. PER_CLASS lets the @BeforeAll and @AfterAll methods be instance methods. Startup waits
 * until each node sees both members. Nodes and stored sessions persist across tests, so each test
 * uses its own client ids. A client may connect to either node, and session checks go to the node
 * that owns the client id, found through the client scope.
 */
package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.binding.ClientSessionStore;
import channel.Channel2;
import com.google.inject.Injector;
import com.google.inject.Key;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import qualifiers.Qualifier;
import scope.ClientScope;

/**
 * Client sessions on two nodes started as the start wires them, MQTT 3.1.1 and 5 clients through
 * netty's codec: session expiry, clean start, session present, takeover on one node and QoS 1 to a
 * subscriber on the publisher's node.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MqttSessionTest {

    /**
     * These are cluster ports; the MQTT listeners use 21900 and 21901.
     */
    private static final String MEMBERS = "127.0.0.1[21910],127.0.0.1[21911]";

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private Injector first;
    private Injector second;

    @BeforeAll
    void startNodes() throws Exception {
        // Each node keeps its data in its own subdirectory of one temporary directory.
        final File data = Files.createTempDirectory("mqtt-session-test").toFile();
        first = TestNodes.listening(new File(data, "first"), "session-test", 21910, MEMBERS, 21900);
        second = TestNodes.listening(new File(data, "second"), "session-test", 21911, MEMBERS, 21901);
        TestNodes.awaitNodes(first, 2);
        TestNodes.awaitNodes(second, 2);
    }

    @AfterAll
    void stopNodes() {
        group.shutdownGracefully();
        TestNodes.stop(second, first);
    }

    private TestNodes.MqttClient connect(final int port, final String clientId, final MqttVersion version, final boolean clean,
                                         final long expiry) throws Exception {
        // Only MQTT 5 clients send a session expiry interval; for 3.1.1 the expiry argument is
        // dropped, and the cast requires it to fit in an int.
        final MqttProperties properties = new MqttProperties();
        if (version == MqttVersion.MQTT_5) {
            properties.add(new MqttProperties.IntegerProperty(MqttProperties.MqttPropertyType.SESSION_EXPIRY_INTERVAL.value(), (int) expiry));
        }
        return new TestNodes.MqttClient(group, new InetSocketAddress("127.0.0.1", port), clientId, version, clean, properties);
    }

    private TestNodes.MqttClient connect311(final int port, final String clientId, final boolean clean) throws Exception {
        return connect(port, clientId, MqttVersion.MQTT_3_1_1, clean, 0);
    }

    /** The session store of the node that owns the client id. */
    private ClientSessionStore owner(final String clientId) {
        // The owner is read from the first node's client scope. Any id other than the first node's
        // own is taken to mean the second node, since the cluster has just these two.
        final String owner = first.getInstance(Key.get(ClientScope.class, Qualifier.class)).getOwner(clientId);
        return (owner.equals(first.getInstance(Channel2.class).getLocalNodeId()) ? first : second).getInstance(ClientSessionStore.class);
    }

    /** Closes the client's connection and waits until its session is no longer connected. */
    private void close(final TestNodes.MqttClient client, final String clientId) throws Exception {
        client.channel.close().sync();
        // Polls the owner at most 100 times, 100 ms apart, and returns without failing if the
        // client still shows as connected.
        for (int i = 0; i < 100 && owner(clientId).isClientConnected(clientId).get(); i++) {
            Thread.sleep(100);
        }
    }

    private static MqttPublishMessage assertPublish(final MqttMessage message, final String payload) {
        assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
        final MqttPublishMessage publish = (MqttPublishMessage) message;
        assertEquals(payload, publish.payload().toString(StandardCharsets.UTF_8));
        return publish;
    }

    @Test
    void sessionExpiryZeroEndsTheSessionAtDisconnect() throws Exception {
        // Clean start is false, but an expiry interval of 0 still ends the session when the
        // connection closes.
        final TestNodes.MqttClient client = connect(21900, "expiry0", MqttVersion.MQTT_5, false, 0);
        client.subscribe("expiry/#");
        close(client, "expiry0");
        // Removing the session may lag behind the disconnect, so this polls before asserting.
        for (int i = 0; i < 100 && owner("expiry0").sessionExists("expiry0").get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(owner("expiry0").sessionExists("expiry0").get());
    }

    @Test
    void cleanStartGetsNothingOfTheOldSession() throws Exception {
        final TestNodes.MqttClient old = connect311(21900, "cleaned", false);
        old.subscribe("clean/#");
        close(old, "cleaned");
        // The publisher is on the other node, so the message queued for the offline session
        // crosses the cluster.
        final TestNodes.MqttClient pub = connect311(21901, "clean-pub", true);
        pub.publishAcked("clean/1", "for-the-old-session", false);

        // Reconnecting with clean session true drops the old session. If its queued message were
        // still delivered, it would arrive first and fail the check on the new payload.
        final TestNodes.MqttClient clean = connect311(21900, "cleaned", true);
        clean.subscribe("clean/#");
        pub.publishAcked("clean/2", "for-the-new-session", false);
        assertPublish(clean.next(), "for-the-new-session");
    }

    @Test
    void sessionPresentOnlyWhenAStoredSessionIsResumed() throws Exception {
        for (final MqttVersion version : new MqttVersion[]{MqttVersion.MQTT_3_1_1, MqttVersion.MQTT_5}) {
            final String clientId = "present-" + version;
            // An expiry of 300 keeps the session after disconnect. Session present is false on the
            // first connect and true after resuming on the other node. A final clean connect with
            // expiry 0 gets false again.
            TestNodes.MqttClient client = connect(21900, clientId, version, false, 300);
            assertFalse(client.connAck.variableHeader().isSessionPresent(), version.name());
            close(client, clientId);
            client = connect(21901, clientId, version, false, 300);
            assertTrue(client.connAck.variableHeader().isSessionPresent(), version.name());
            close(client, clientId);
            assertFalse(connect(21900, clientId, version, true, 0).connAck.variableHeader().isSessionPresent(), version.name());
        }
    }

    @Test
    void afterATakeoverOnOneNodePublishesFromTheOtherNodeArrive() throws Exception {
        final TestNodes.MqttClient old = connect311(21900, "taken", false);
        old.subscribe("takeover/#");
        // Connecting a second client with the same id on the same node takes over the session, and
        // the old channel's close future completes once the node closes it.
        final TestNodes.MqttClient taking = connect311(21900, "taken", false);
        old.channel.closeFuture().sync();
        // A fixed half-second pause, not a polled condition, separates the takeover from the
        // publish.
        Thread.sleep(500);

        final TestNodes.MqttClient pub = connect311(21901, "takeover-pub", true);
        pub.publishAcked("takeover/1", "after-takeover", false);
        assertPublish(taking.next(), "after-takeover");
    }

    @Test
    void unacknowledgedQos1FromThePublishersNodeIsSentAgainWithDup() throws Exception {
        // The subscriber and the publisher use the same node, 21900.
        TestNodes.MqttClient sub = connect311(21900, "unacked", false);
        sub.subscribe("unacked/#");
        final TestNodes.MqttClient pub = connect311(21900, "unacked-pub", true);
        pub.publishAcked("unacked/1", "local", false);
        assertFalse(assertPublish(sub.next(), "local").fixedHeader().isDup());

        close(sub, "unacked");
        sub = connect311(21900, "unacked", false);
        // Reconnecting to the persistent session delivers the same message again, now with DUP
        // set.
        assertTrue(assertPublish(sub.next(), "local").fixedHeader().isDup());
    }
}
