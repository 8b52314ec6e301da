package app.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestNodes;
import com.google.inject.Injector;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessageType;
import java.io.File;
import java.util.List;
import metrics.ConnectionCounter;
import metrics.IncomingMessageCounter;
import metrics.RetainedMessageCounter;
import metrics.SubscriptionProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two nodes as the start wires them, MQTT 3.1.1 clients through netty's codec: the figures each
 * node's dashboard row reads (open connections, PUBLISHes received and sent, retained messages held)
 * follow what the clients do, and fall when clients disconnect and a retained message is cleared.
 */
class DashboardFiguresTest {

    private static final String MEMBERS = "127.0.0.1[26830],127.0.0.1[26831]";

    @TempDir
    File dataDir;

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    private Injector node(final String folder, final int mqttPort, final int clusterPort) throws Exception {
        // publishes cost next to no credits: no client is throttled here
        return TestNodes.listening(new File(dataDir, folder), "figures-test", clusterPort, MEMBERS, mqttPort, "publish.cost.default", "1");
    }

    private TestNodes.MqttClient connect(final int port, final String clientId) throws Exception {
        return TestNodes.MqttClient.connect(group, port, clientId);
    }

    /**
     * Connections, incoming, outgoing and retained as the dashboard reads them on the node.
     */
    private static List<Long> figures(final Injector node) throws Exception {
        return List.of((long) node.getInstance(ConnectionCounter.class).countConnections().get(),
                node.getInstance(IncomingMessageCounter.class).countIncoming().get().getCount(),
                node.getInstance(SubscriptionProvider.class).countOutgoing().get().getCount(),
                node.getInstance(RetainedMessageCounter.class).countRetained().get());
    }

    private static void assertFigures(final Injector node, final Long... expected) throws Exception {
        for (int i = 0; i < 100 && !figures(node).equals(List.of(expected)); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(expected), figures(node));
    }

    @Test
    void figuresFollowClientsPublishesAndRetainedMessages() throws Exception {
        final Injector first = node("first", 26030, 26830);
        final Injector second = node("second", 26031, 26831);
        try {
            TestNodes.awaitNodes(first, 2);
            final TestNodes.MqttClient subFirst = connect(26030, "sub-first");
            final TestNodes.MqttClient pub = connect(26030, "pub");
            connect(26030, "idle-first");
            final TestNodes.MqttClient subSecond = connect(26031, "sub-second");
            final TestNodes.MqttClient idleSecond = connect(26031, "idle-second");
            subFirst.subscribe("d/#");
            subSecond.subscribe("d/#");

            // two QoS 1 publishes on the first node reach a subscriber on each node; a retained message set on each node
            pub.publishAcked("d/x", "1", false);
            pub.publishAcked("d/x", "2", false);
            for (final TestNodes.MqttClient sub : new TestNodes.MqttClient[]{subFirst, subSecond}) {
                assertEquals(MqttMessageType.PUBLISH, sub.next().fixedHeader().messageType());
                assertEquals(MqttMessageType.PUBLISH, sub.next().fixedHeader().messageType());
            }
            pub.publishAcked("r/1", "one", true);
            idleSecond.publishAcked("r/2", "two", true);
            // each node holds both retained messages (as owner or replica of the topic)
            assertFigures(first, 3L, 3L, 2L, 2L);
            assertFigures(second, 2L, 1L, 2L, 2L);

            subFirst.channel.close().sync();
            idleSecond.channel.close().sync();
            pub.publishAcked("r/1", "", true);
            assertFigures(first, 2L, 4L, 2L, 1L);
            assertFigures(second, 1L, 1L, 2L, 1L);
        } finally {
            group.shutdownGracefully();
            TestNodes.stop(second, first);
        }
    }
}
