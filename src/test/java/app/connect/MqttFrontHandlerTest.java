/*
 * Each test starts a fresh single node in its own JUnit temp directory, starts the node's MQTT
 * listener, and talks to it through the helper's clients, which share one single-thread netty
 * event loop group. The tests check what arrives on the wire, such as PUBLISH, SUBACK and CONNACK.
 * They also check the node's stores, read through the Guice injector: subscriptions, sessions,
 * queued messages and the topic tree. The stores answer with futures, and the node handles
 * disconnects on its own threads. So several tests poll a store in a bounded loop before
 * asserting: at most 100 rounds of 100 ms, about ten seconds.
 */
package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;
import app.clientqueue.QueueStore;
import com.google.inject.Injector;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import mqtt.Qos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import subscription.Subscription;
import topictree.TopicTreeService;

/**
 * Clients of a lone node, started as the start wires it (NodeModule, stores, cluster, listener),
 * talking plain MQTT 3.1.1 through netty's codec: PUBLISH reaches a subscriber, and a retained
 * message is sent after SUBACK.
 */
class MqttFrontHandlerTest {

    /**
     * JUnit gives every test a new directory, so each node starts with no persisted sessions,
     * subscriptions or retained messages.
     */
    @TempDir
    File dataDir;

    private Injector injector;
    private InetSocketAddress address;
    /**
     * JUnit's default lifecycle makes a new test instance per test, so each test gets its own
     * group, which is shut down in teardown.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    @BeforeEach
    void startNode() throws Exception {
        // The arguments are the cluster name, cluster port 17851, a member list that names only
        // this node, and a key/value pair that sets the MQTT listener port to 18851.
        injector = TestNodes.node(dataDir, "broker-cluster", 17851, "127.0.0.1[17851]", "mqtt.listener.port", "18851");
        // The address returned by start is the one every connect call uses, so this must run
        // before any client is created.
        address = injector.getInstance(MqttListener.class).start();
    }

    @AfterEach
    void stopNode() {
        // shutdownGracefully returns at once, and the group finishes closing its channels in the
        // background.
        group.shutdownGracefully();
        TestNodes.stop(injector);
        // the shutdown hooks run once a JVM: later tests leave the cluster here
        TestNodes.disconnect(injector);
    }

    /**
     * Clients made here use MQTT 3.1.1 with clean session true; the persistent "kept" clients are
     * built directly with false.
     */
    private TestNodes.MqttClient connect(final String clientId) throws Exception {
        return new TestNodes.MqttClient(group, address, clientId, MqttVersion.MQTT_3_1_1, true);
    }

    /**
     * The message type is checked before the cast, so a non-PUBLISH message fails with a clear
     * assertion instead of a ClassCastException.
     */
    private static void assertPublish(final MqttMessage message, final String topic, final String payload, final boolean retain) {
        assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
        final MqttPublishMessage publish = (MqttPublishMessage) message;
        assertEquals(topic, publish.variableHeader().topicName());
        assertEquals(payload, publish.payload().toString(StandardCharsets.UTF_8));
        assertEquals(retain, publish.fixedHeader().isRetain());
    }

    @Test
    void subscriberReceivesPublishOfAnotherClient() throws Exception {
        final TestNodes.MqttClient sub = connect("sub");
        // The single-level wildcard "+" matches "lamp/1", which is published below.
        sub.subscribe("lamp/+");
        // also kept with the client's session (client detail, backup)
        assertEquals("lamp/+", injector.getInstance(app.binding.SubscriptionStore.class).getSubscriptions("sub").get()
                .iterator().next().getTopic());

        final TestNodes.MqttClient pub = connect("pub");
        // The publisher connects only after the subscription exists, so routing already sees the
        // matching filter.
        pub.publishAcked("lamp/1", "on", false);
        assertPublish(sub.next(), "lamp/1", "on", false);
    }

    @Test
    void retainedMessageIsSentAfterSuback() throws Exception {
        final TestNodes.MqttClient pub = connect("pub");
        // The retain flag makes the node keep the message even though no subscriber exists yet.
        pub.publishAcked("door/1", "open", true);

        final TestNodes.MqttClient sub = connect("sub");
        // "door/#" covers "door/1". The first message after the SUBACK must be the stored copy,
        // with its retain flag still set.
        sub.subscribe("door/#");
        assertPublish(sub.next(), "door/1", "open", true);
    }

    @Test
    void sharedSubscriptionAddedThroughTheStoreIsDeliveredUntilRemoved() throws Exception {
        final TestNodes.MqttClient sub = connect("sub");
        // The subscription goes in through the store, not through a SUBSCRIBE packet, and get()
        // blocks until it has been stored.
        final SubscriptionStore store = injector.getInstance(SubscriptionStore.class);
        // as the control center's "Add Subscription" and a restored backup add it
        store.subscribe("sub", new Subscription("$share/g/lamp/+", Qos.AT_LEAST_ONCE)).get();

        final TestNodes.MqttClient pub = connect("pub");
        pub.publishAcked("lamp/1", "on", false);
        // The subscriber is the only member of group "g", so the shared filter "$share/g/lamp/+"
        // hands it the message.
        assertPublish(sub.next(), "lamp/1", "on", false);

        // The removal uses the same full shared filter string that was added. The empty subscriber
        // list for "lamp/1" shows that routing no longer holds it, not just the store.
        store.unsubscribe("sub", "$share/g/lamp/+").get();
        assertTrue(injector.getInstance(TopicTreeService.class).getSubscribers("lamp/1").get().getItems().isEmpty());
    }

    @Test
    void cleanSessionEndsAtDisconnectAndPersistentSessionStays() throws Exception {
        final TestNodes.MqttClient clean = connect("clean");
        clean.subscribe("lamp/+");
        // Both clients subscribe to the same filter and differ only in the clean session flag.
        final TestNodes.MqttClient kept = new TestNodes.MqttClient(group, address, "kept", MqttVersion.MQTT_3_1_1, false);
        kept.subscribe("lamp/+");
        // Only the TCP connections are closed, and the node notices this on its own threads, so
        // the loop below waits for it.
        clean.channel.close().sync();
        kept.channel.close().sync();
        final ClientSessionStore sessions = injector.getInstance(ClientSessionStore.class);
        // The loop ends once "clean" has no session and "kept" is no longer connected, or after
        // about ten seconds.
        for (int i = 0; i < 100 && (sessions.sessionExists("clean").get() || sessions.isClientConnected("kept").get()); i++) {
            Thread.sleep(100);
        }

        final TestNodes.MqttClient pub = connect("pub");
        // At this point only "kept" still has a session with "lamp/+", so the publish should be
        // queued for it alone.
        pub.publishAcked("lamp/1", "on", false);
        final QueueStore queues = injector.getInstance(QueueStore.class);
        // Queueing is also asynchronous, so this polls until the count for "kept" leaves zero.
        for (int i = 0; i < 100 && queues.scheduleCount("kept", false).get() == 0; i++) {
            Thread.sleep(100);
        }
        // Exactly one queued message for "kept" and none for "clean". With the session gone, the
        // clean client's subscription list is empty too.
        assertEquals(1, queues.scheduleCount("kept", false).get());
        assertEquals(0, queues.scheduleCount("clean", false).get());
        assertFalse(sessions.sessionExists("clean").get());
        assertTrue(sessions.sessionExists("kept").get());
        assertTrue(injector.getInstance(SubscriptionStore.class).getSubscriptions("clean").get().isEmpty());
    }
    @Test
    void unacknowledgedPublishIsSentAgainWithDupOnReconnectUntilPubAck() throws Exception {
        // A null argument means there is nothing to close, so this is just a first connect with a
        // persistent session.
        TestNodes.MqttClient kept = reconnectKept(null);
        kept.subscribe("lamp/+");
        // queued while the client is away
        kept.channel.close().sync();
        // Waiting for the disconnect makes the publish go into the queue rather than to the open
        // channel.
        awaitKeptDisconnected();
        final TestNodes.MqttClient pub = connect("pub");
        pub.publishAcked("lamp/1", "on", false);
        final QueueStore queues = injector.getInstance(QueueStore.class);
        for (int i = 0; i < 100 && queues.scheduleCount("kept", false).get() == 0; i++) {
            Thread.sleep(100);
        }

        // read from the queue on reconnect, not acknowledged
        kept = reconnectKept(null);
        final MqttPublishMessage first = (MqttPublishMessage) kept.next();
        assertPublish(first, "lamp/1", "on", false);
        // The first delivery out of the queue is not a resend, so DUP is clear.
        assertFalse(first.fixedHeader().isDup());

        // Reconnecting without a PUBACK leaves the message queued. It comes again with DUP set and
        // the same packet id as before.
        kept = reconnectKept(kept);
        final MqttPublishMessage again = (MqttPublishMessage) kept.next();
        assertPublish(again, "lamp/1", "on", false);
        assertTrue(again.fixedHeader().isDup());
        assertEquals(first.variableHeader().packetId(), again.variableHeader().packetId());
        // The PUBACK carries the resent packet id, and the loop waits until the queue for "kept"
        // is empty.
        kept.channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(again.variableHeader().packetId()).build());
        for (int i = 0; i < 100 && queues.scheduleCount("kept", false).get() > 0; i++) {
            Thread.sleep(100);
        }

        // a further reconnect gets nothing again: the next message is a new one
        kept = reconnectKept(kept);
        pub.publish("lamp/2", "off", false);
        // If the acknowledged message were still queued, it would come first, and this check for
        // "lamp/2" would fail.
        assertPublish(kept.next(), "lamp/2", "off", false);
    }

    @Test
    void invalidFilterIsRefusedAndTheValidFilterOfTheSamePacketIsGranted() throws Exception {
        final TestNodes.MqttClient sub = connect("sub");
        // One SUBSCRIBE with packet id 1 and two filters. "a/#/b" is invalid because "#" must be
        // the last level of a filter.
        sub.channel.writeAndFlush(MqttMessageBuilders.subscribe().messageId(1)
                .addSubscription(MqttQoS.AT_LEAST_ONCE, "a/#/b").addSubscription(MqttQoS.AT_LEAST_ONCE, "lamp/+").build());
        // The reason codes follow the filter order: 0x80 is failure for the invalid filter, and 1
        // grants QoS 1 to "lamp/+".
        assertEquals(List.of(0x80, 1), ((MqttSubAckMessage) sub.next()).payload().reasonCodes());

        final TestNodes.MqttClient pub = connect("pub");
        pub.publishAcked("lamp/1", "on", false);
        // The rejected filter does not cancel the valid one in the same packet; "lamp/+" still
        // delivers.
        assertPublish(sub.next(), "lamp/1", "on", false);
    }

    @Test
    void mqtt5ClientGetsMqtt5ReasonCodesAndTheClientIdAssignedToIt() throws Exception {
        // An empty client id with clean start false is refused with CLIENT_IDENTIFIER_NOT_VALID.
        final TestNodes.MqttClient refused = new TestNodes.MqttClient(group, address, "", MqttVersion.MQTT_5, false);
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_CLIENT_IDENTIFIER_NOT_VALID, refused.connAck.variableHeader().connectReturnCode());

        // The same empty id with clean start true is accepted, and the node returns the id it
        // chose in the CONNACK property ASSIGNED_CLIENT_IDENTIFIER.
        final TestNodes.MqttClient client = new TestNodes.MqttClient(group, address, "", MqttVersion.MQTT_5, true);
        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, client.connAck.variableHeader().connectReturnCode());
        final String assigned = (String) client.connAck.variableHeader().properties()
                .getProperty(MqttProperties.MqttPropertyType.ASSIGNED_CLIENT_IDENTIFIER.value()).value();
        // The assigned id is the key under which the session store records the client as
        // connected.
        assertTrue(injector.getInstance(ClientSessionStore.class).isClientConnected(assigned).get());

        client.channel.writeAndFlush(MqttMessageBuilders.subscribe().messageId(1).addSubscription(MqttQoS.AT_LEAST_ONCE, "a/#/b").build());
        // For an MQTT 5 client the same invalid filter is answered with 0x8F, the MQTT 5 code for
        // an invalid topic filter, instead of 3.1.1's 0x80.
        assertEquals(List.of(0x8F), ((MqttSubAckMessage) client.next()).payload().reasonCodes());
    }

    /** Closes the connection of "kept", if any, and connects it again with clean session false. */
    private TestNodes.MqttClient reconnectKept(final TestNodes.MqttClient kept) throws Exception {
        // Closing and awaiting the disconnect first means the node has finished with the old
        // connection before the new one arrives.
        if (kept != null) {
            kept.channel.close().sync();
            awaitKeptDisconnected();
        }
        return new TestNodes.MqttClient(group, address, "kept", MqttVersion.MQTT_3_1_1, false);
    }

    /**
     * Polls at most 100 times, 100 ms apart. It returns without failing if "kept" still shows as
     * connected, and the caller's later checks catch that case.
     */
    private void awaitKeptDisconnected() throws Exception {
        final ClientSessionStore sessions = injector.getInstance(ClientSessionStore.class);
        for (int i = 0; i < 100 && sessions.isClientConnected("kept").get(); i++) {
            Thread.sleep(100);
        }
    }
}
