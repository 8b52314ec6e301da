package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import com.google.inject.Injector;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import topictree.TopicTreeService;

/**
 * Two nodes started as the start wires them: the members of a shared subscription, on both nodes,
 * share the messages published on both nodes, each message to one member.
 */
class SharedSubscriptionTest {

    private static final String MEMBERS = "127.0.0.1[22710],127.0.0.1[22711]";

    @TempDir
    File dataDir;

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    private Injector node(final String folder, final int mqttPort, final int clusterPort) throws Exception {
        final Injector injector = TestNodes.node(new File(dataDir, folder), "shared-test", clusterPort, MEMBERS,
                "mqtt.listener.port", String.valueOf(mqttPort));
        injector.getInstance(MqttListener.class).start();
        return injector;
    }

    private TestNodes.MqttClient connect(final int port, final String clientId) throws Exception {
        return new TestNodes.MqttClient(group, new InetSocketAddress("127.0.0.1", port), clientId, MqttVersion.MQTT_3_1_1, true);
    }

    @Test
    void membersOnBothNodesShareTheMessagesEachToOneMember() throws Exception {
        final Injector first = node("first", 22700, 22710);
        final Injector second = node("second", 22701, 22711);
        try {
            TestNodes.awaitNodes(first, 2);
            final List<TestNodes.MqttClient> members = new ArrayList<>();
            for (final int port : new int[]{22700, 22700, 22701}) {
                final TestNodes.MqttClient member = connect(port, "member" + members.size());
                member.subscribe("$share/g/s/#");
                members.add(member);
            }
            for (final Injector node : new Injector[]{first, second}) {
                for (int i = 0; i < 100 && node.getInstance(TopicTreeService.class).getSubscribers("s/x").get().getItems().stream()
                        .mapToInt(item -> item.getSubscribers().size()).sum() < 3; i++) {
                    Thread.sleep(100);
                }
            }

            // from both nodes, a client each (as mosquitto_pub; many PUBLISHes use up a new client's publish credit)
            final TreeSet<String> sent = new TreeSet<>();
            for (int i = 0; i < 18; i++) {
                final TestNodes.MqttClient publisher = connect(i % 2 == 0 ? 22700 : 22701, "pub" + i);
                publisher.publish("s/" + i, "m" + i, false);
                assertEquals(MqttMessageType.PUBACK, publisher.next().fixedHeader().messageType());
                sent.add("m" + i);
            }

            // what each member gets (acknowledged), until nothing more comes
            final List<String> received = new ArrayList<>();
            final Map<Integer, Integer> perMember = new HashMap<>();
            for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 2000; ) {
                for (int m = 0; m < members.size(); m++) {
                    final MqttMessage message = members.get(m).poll(20);
                    if (message instanceof MqttPublishMessage) {
                        final MqttPublishMessage publish = (MqttPublishMessage) message;
                        received.add(publish.payload().toString(StandardCharsets.UTF_8));
                        perMember.merge(m, 1, Integer::sum);
                        members.get(m).channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build());
                        quiet = System.currentTimeMillis();
                    }
                }
            }
            assertEquals(18, received.size(), "each message once: " + received);
            assertEquals(sent, new TreeSet<>(received));
            assertTrue(perMember.values().stream().allMatch(count -> count < 18), "shared: " + perMember);
        } finally {
            group.shutdownGracefully();
            TestNodes.stop(second, first);
        }
    }
}
