/*
 * Tests the control center's client list, client detail and session controls on two nodes joined
 * in one cluster. The nodes are started once for the class; the PER_CLASS lifecycle keeps the
 * fields shared and lets the @BeforeAll and @AfterAll methods be non-static. Each test picks
 * client ids that the first node owns through ownedBy and then acts through the second node's
 * injector. Results are checked through the same read paths the screens use and through what MQTT
 * 3.1.1 clients receive. All clients share one netty event loop thread and one publisher connected
 * to the first node.
 */
package app.ui.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import actions.RemoveSessionListener;
import app.TestNodes;
import app.binding.ClientSessionStore;
import app.client.ClientDataService;
import app.client.ClientListProvider;
import app.client.ClientStore;
import app.client.TopicSubscription;
import app.connect.MqttListener;
import app.ui.TestUi;
import app.ui.button.AddSubscriptionButton;
import app.ui.client.ClientDetailHelper.QualityOfService;

import channel.Channel2;

import com.google.inject.Injector;
import com.vaadin.data.provider.Query;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import listener.RemoveSubscriptionListener;

import mqtt.Qos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import subscription.Subscription;

/**
 * The control center's client list and client detail on two nodes started as the start wires them, with MQTT 3.1.1
 * clients through netty's codec: each action taken on the node that does not own the client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientControlsClusterTest {

    /**
     * Cluster addresses of both nodes; their MQTT listeners are on 24100 and 24101.
     */
    private static final String MEMBERS = "127.0.0.1[24110],127.0.0.1[24111]";

    /**
     * One thread serves every test client; stop shuts it down.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private Injector first;
    private Injector second;
    private String firstId;
    private String secondId;
    private TestNodes.MqttClient publisher;

    @BeforeAll
    void start() throws Exception {
        final File dataDir = Files.createTempDirectory("client-controls").toFile();
        first = TestNodes.node(new File(dataDir, "first"), "controls-test", 24110, MEMBERS, "mqtt.listener.port", "24100");
        second = TestNodes.node(new File(dataDir, "second"), "controls-test", 24111, MEMBERS, "mqtt.listener.port", "24101");
        first.getInstance(MqttListener.class).start();
        second.getInstance(MqttListener.class).start();
        // Each node must see two nodes before any test runs.
        TestNodes.awaitNodes(first, 2);
        TestNodes.awaitNodes(second, 2);
        firstId = first.getInstance(Channel2.class).getLocalNodeId();
        secondId = second.getInstance(Channel2.class).getLocalNodeId();
        // A clean-session publisher on the first node's listener, used by every test.
        publisher = connect(24100, "publisher", true);
    }

    @AfterAll
    void stop() {
        group.shutdownGracefully();
        TestNodes.stop(first, second);
    }

    private TestNodes.MqttClient connect(final int port, final String clientId, final boolean cleanSession) throws Exception {
        return new TestNodes.MqttClient(group, new InetSocketAddress("127.0.0.1", port), clientId, MqttVersion.MQTT_3_1_1, cleanSession);
    }

    /**
     * The first of prefix0, prefix1, ... that the node owns.
     */
    private String ownedBy(final String node, final String prefix) {
        // Asks the first node's session store which node owns prefix0, prefix1, … in turn and
        // keeps counting until one matches. For example, if "list0" maps to the second node and
        // "list1" to the first, ownedBy(firstId, "list") returns "list1".
        final ClientSessionStore sessions = first.getInstance(ClientSessionStore.class);
        for (int i = 0; ; i++) {
            if (node.equals(sessions.getNodeForClient(prefix + i))) {
                return prefix + i;
            }
        }
    }

    private void publish(final String topic) throws Exception {
        // The topic doubles as the payload, and retain is false. The next message the publisher
        // reads must be a PUBACK, so the broker has acknowledged the publish before the test
        // continues.
        publisher.publish(topic, topic, false);
        assertEquals(MqttMessageType.PUBACK, publisher.next().fixedHeader().messageType());
    }

    private static String nextTopic(final TestNodes.MqttClient client) throws Exception {
        // The cast throws if the next message the client reads is not a PUBLISH.
        return ((MqttPublishMessage) client.next()).variableHeader().topicName();
    }

    /**
     * The client list of the node, as its control center reads it: client id to topic.
     */
    private static Map<String, String> clientList(final Injector node) throws Exception {
        final ClientStore store = node.getInstance(ClientStore.class);
        // The store is initialised before the fetch and closed afterwards in every case, so each
        // call reads a freshly opened store. toMap would throw on a duplicate client id.
        store.initializeAsync().get(10, TimeUnit.SECONDS);
        try {
            return new ClientListProvider(store).fetch(new Query<>())
                    .collect(Collectors.toMap(TopicSubscription::getClientId, TopicSubscription::getTopic));
        } finally {
            store.closeStore(false);
        }
    }

    /**
     * The subscriptions the client detail of the node shows.
     */
    private static Set<Subscription> detail(final Injector node, final String clientId) throws Exception {
        return node.getInstance(ClientDataService.class).getDetailsAsync(clientId).get(10, TimeUnit.SECONDS)
                .getClientInfo().getDetails().getSubscriptions();
    }

    @Test
    void topic_column_is_the_same_on_both_nodes() throws Exception {
        // One client is owned by each node, but both connect through the first node's listener;
        // both nodes' lists must show the same topics.
        final String ofFirst = ownedBy(firstId, "list");
        final String ofSecond = ownedBy(secondId, "list");
        connect(24100, ofFirst, true).subscribe("t/first");
        connect(24100, ofSecond, true).subscribe("t/second");

        for (final Injector node : new Injector[]{first, second}) {
            final Map<String, String> list = clientList(node);
            assertEquals("t/first", list.get(ofFirst));
            assertEquals("t/second", list.get(ofSecond));
        }
    }

    @Test
    void subscription_added_and_removed_on_the_other_node_shows_in_the_detail_and_routes() throws Exception {
        final String clientId = ownedBy(firstId, "sub");
        final TestNodes.MqttClient client = connect(24100, clientId, true);
        client.subscribe("marker/sub");
        // The owner is read from the second node, where the control acts.
        final String owner = second.getInstance(ClientSessionStore.class).getNodeForClient(clientId);
        final Channel2 cluster = second.getInstance(Channel2.class);

        final ComboBox<QualityOfService> qos = new ComboBox<>();
        qos.setItems(QualityOfService.QOS_1);
        qos.setValue(QualityOfService.QOS_1);
        final TextField topic = new TextField();
        topic.setValue("added/topic");
        // The group field and the group validation label are null, so the button adds a plain,
        // non-shared subscription.
        final AddSubscriptionButton add = new AddSubscriptionButton(qos, cluster, owner, topic, null, clientId, new Label(), null);
        new TestUi().setContent(add);
        add.click();

        assertTrue(detail(second, clientId).contains(new Subscription("added/topic", Qos.AT_LEAST_ONCE)));
        publish("added/topic");
        assertEquals("added/topic", nextTopic(client));

        // Removal is also sent through the second node's channel to the owning node.
        new RemoveSubscriptionListener(cluster, owner, clientId, "added/topic", new TestUi()).buttonClick(null);

        assertEquals(Set.of(new Subscription("marker/sub", Qos.AT_LEAST_ONCE)), detail(second, clientId));
        publish("added/topic");
        publish("marker/sub");
        // added/topic is published before marker/sub. If added/topic were still routed, it would
        // arrive first, so reading marker/sub proves the removal reached routing.
        assertEquals("marker/sub", nextTopic(client));
    }

    @Test
    void remove_session_on_the_other_node_ends_it_everywhere() throws Exception {
        final String clientId = ownedBy(firstId, "gone");
        // The session is persistent (cleanSession false) and is opened on the second node's
        // listener; the connection is then closed.
        final TestNodes.MqttClient client = connect(24101, clientId, false);
        client.subscribe("queued/#");
        client.channel.close().sync();
        final ClientSessionStore sessions = second.getInstance(ClientSessionStore.class);
        // Polls up to 100 × 100 ms = 10 s until the second node sees the client as disconnected;
        // queued/1 is then published for the offline session.
        for (int i = 0; i < 100 && sessions.isClientConnected(clientId).get(); i++) {
            Thread.sleep(100);
        }
        publish("queued/1");

        new RemoveSessionListener(new TestUi(), clientId, false, sessions, second.getInstance(Channel2.class)).buttonClick(null);

        assertTrue(!clientList(first).containsKey(clientId) && !clientList(second).containsKey(clientId));
        // no queued message after CONNACK, no subscription routing queued/#
        final TestNodes.MqttClient again = connect(24100, clientId, false);
        again.subscribe("marker/gone");
        publish("queued/2");
        publish("marker/gone");
        // The client reconnects to the first node without a clean session. If queued/1, queued/2
        // or the queued/# subscription had survived, a queued message would arrive before
        // marker/gone.
        assertEquals("marker/gone", nextTopic(again));
    }
}
