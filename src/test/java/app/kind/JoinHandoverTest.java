package app.kind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.NodeModule;
import app.TestNodes;
import app.config.ConfigReader;
import app.connect.MqttListener;
import cluster.dispatch.NodeIdentity;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.util.Modules;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qualifiers.Qualifier;
import scope.ClientScope;
import shutdown.ShutdownHookRegistry;

/**
 * Two nodes started as the start wires them, MQTT 3.1.1 clients through netty's codec: the data a
 * node holds reaches a node that joins, and a node that starts again on its data folder, before it
 * runs: each node serves every retained message, and each persistent session gets each queued
 * message once, whichever node it connects to.
 */
class JoinHandoverTest {

    private static final int[] MQTT = {23201, 23202};
    private static final int[] CLUSTER = {23211, 23212};
    private static final String MEMBERS = "127.0.0.1[23211],127.0.0.1[23212]";
    /**
     * Persistent sessions, the first two owned by node 0 and the others by node 1 (the nodes have
     * fixed ids), so a node that starts again owns some of them.
     */
    private static final String[] SESSIONS = new String[4];

    static {
        final ClientScope ring = new ClientScope(List.of("node0", "node1"));
        final int[] owned = new int[2];
        for (int i = 0; owned[0] + owned[1] < 4; i++) {
            final int owner = ring.getOwner("s" + i).equals("node0") ? 0 : 1;
            if (owned[owner] < 2) {
                SESSIONS[2 * owner + owned[owner]++] = "s" + i;
            }
        }
    }

    @TempDir
    File dataDir;

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Injector[] nodes = new Injector[2];

    private void start(final int node) throws Exception {
        final Properties settings = TestNodes.settings(new File(dataDir, "node" + node), "handover-test", CLUSTER[node], MEMBERS,
                "mqtt.listener.port", String.valueOf(MQTT[node]));
        nodes[node] = TestNodes.start(Guice.createInjector(Modules.override(new NodeModule(new ConfigReader(settings)))
                .with(binder -> binder.bind(NodeIdentity.class).toInstance(new NodeIdentity("node" + node)))));
        nodes[node].getInstance(MqttListener.class).start();
    }

    private void stop(final int node) {
        if (nodes[node] != null) {
            TestNodes.stop(nodes[node]);
            nodes[node] = null;
            // the hooks run once for the JVM's shutdown; these nodes stop one by one in one JVM
            ShutdownHookRegistry.SHUTTING_DOWN.set(false);
        }
    }

    @AfterEach
    void tearDown() {
        group.shutdownGracefully();
        stop(1);
        stop(0);
    }

    private TestNodes.MqttClient connect(final int node, final String clientId, final boolean clean) throws Exception {
        return new TestNodes.MqttClient(group, new InetSocketAddress("127.0.0.1", MQTT[node]), clientId, MqttVersion.MQTT_3_1_1, clean);
    }

    /**
     * One client per PUBLISH (a retained PUBLISH uses up the credits of a new client).
     */
    private void publish(final int node, final String topic, final String payload, final boolean retain) throws Exception {
        final TestNodes.MqttClient client = connect(node, "pub-" + topic.replace('/', '-') + "-" + payload, true);
        client.publish(topic, payload, retain);
        assertEquals(MqttMessageType.PUBACK, client.next().fixedHeader().messageType());
        client.channel.close().sync();
    }

    /**
     * The payloads of the next count PUBLISHes, each acknowledged.
     */
    private static List<String> receive(final TestNodes.MqttClient client, final int count) throws Exception {
        final List<String> payloads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final MqttMessage message = client.next();
            assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
            final MqttPublishMessage publish = (MqttPublishMessage) message;
            payloads.add(publish.variableHeader().topicName() + "=" + publish.payload().toString(StandardCharsets.UTF_8));
            client.channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build());
        }
        return payloads;
    }

    private void assertRetained(final int count) throws Exception {
        for (int node = 0; node < 2; node++) {
            final TestNodes.MqttClient client = connect(node, "retained-reader", true);
            client.subscribe("r/#");
            final Set<String> topics = new TreeSet<>(receive(client, count));
            assertEquals(count, topics.size(), "retained messages of node " + node);
            client.channel.close().sync();
        }
    }

    /**
     * Each session connects to the given node and gets exactly the payloads; connecting to the
     * other node afterwards, it gets a new message first (nothing comes back).
     */
    private void assertQueued(final int[] nodeOf, final String[]... payloads) throws Exception {
        for (int i = 0; i < SESSIONS.length; i++) {
            final List<String> expected = new ArrayList<>();
            for (final String payload : payloads[i]) {
                expected.add("q/" + SESSIONS[i] + "=" + payload);
            }
            final TestNodes.MqttClient session = connect(nodeOf[i], SESSIONS[i], false);
            assertEquals(expected, receive(session, expected.size()), SESSIONS[i]);
            session.channel.close().sync();
            final TestNodes.MqttClient again = connect(1 - nodeOf[i], SESSIONS[i], false);
            publish(1 - nodeOf[i], "q/" + SESSIONS[i], "fence", false);
            assertEquals(List.of("q/" + SESSIONS[i] + "=fence"), receive(again, 1), SESSIONS[i]);
            again.channel.close().sync();
        }
    }

    /**
     * Through node 0: the persistent sessions, 10 retained messages and one queued message for each
     * session.
     */
    private void fill() throws Exception {
        for (final String id : SESSIONS) {
            final TestNodes.MqttClient session = connect(0, id, false);
            session.subscribe("q/" + id);
            session.channel.close().sync();
        }
        for (int i = 0; i < 10; i++) {
            publish(0, "r/" + i, "ret" + i, true);
        }
        for (final String id : SESSIONS) {
            publish(0, "q/" + id, "one", false);
        }
    }

    @Test
    void nodeThatJoinsGetsRetainedMessagesAndQueuesOfRunningNode() throws Exception {
        start(0);
        fill();

        start(1);

        assertRetained(10);
        assertQueued(new int[]{1, 1, 0, 0}, new String[]{"one"}, new String[]{"one"}, new String[]{"one"}, new String[]{"one"});
    }

    @Test
    void nodeThatStartsAgainOnItsDataGetsWhatChangedWhileItWasDown() throws Exception {
        start(0);
        start(1);
        fill();

        stop(0);
        final ClientScope owners = nodes[1].getInstance(Key.get(ClientScope.class, Qualifier.class));
        for (int i = 0; i < 100 && owners.getNodeIds().size() > 1; i++) {
            Thread.sleep(100);
        }
        for (int i = 10; i < 20; i++) {
            publish(1, "r/" + i, "ret" + i, true);
        }
        // the first message of every session is acknowledged on node 1, then a second one is queued but for the second session
        for (int i = 0; i < SESSIONS.length; i++) {
            final TestNodes.MqttClient session = connect(1, SESSIONS[i], false);
            assertEquals(List.of("q/" + SESSIONS[i] + "=one"), receive(session, 1), SESSIONS[i]);
            session.channel.close().sync();
            if (i != 1) {
                publish(1, "q/" + SESSIONS[i], "two", false);
            }
        }

        start(0);

        assertRetained(20);
        assertQueued(new int[]{0, 1, 0, 1}, new String[]{"two"}, new String[]{}, new String[]{"two"}, new String[]{"two"});
    }
}
