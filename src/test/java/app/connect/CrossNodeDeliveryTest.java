package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import channel.Channel2;
import com.google.inject.Injector;
import com.google.inject.Key;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qualifiers.Qualifier;
import scope.ClientScope;
import topictree.TopicTreeService;

/**
 * Two nodes started as the start wires them, MQTT 3.1.1 clients through netty's codec: a
 * subscriber on node 2 gets a QoS 1 publish of a client on node 1 whichever node owns its client
 * id, and sees the retained messages published on node 1 whichever node owns their topic; the
 * members of a shared subscription on both nodes share the messages published on both nodes.
 */
class CrossNodeDeliveryTest {

    private static final String MEMBERS = "127.0.0.1[19010],127.0.0.1[19011]";

    @TempDir
    File dataDir;

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    /**
     * The payloads by topic of the next count PUBLISHes, each acknowledged with PUBACK.
     */
    private static Map<String, String> receive(final TestNodes.MqttClient client, final int count, final boolean retain)
            throws Exception {
        final Map<String, String> payloads = new HashMap<>();
        for (int i = 0; i < count; i++) {
            final MqttMessage message = client.next();
            assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
            final MqttPublishMessage publish = (MqttPublishMessage) message;
            assertEquals(MqttQoS.AT_LEAST_ONCE, publish.fixedHeader().qosLevel());
            assertEquals(retain, publish.fixedHeader().isRetain());
            payloads.put(publish.variableHeader().topicName(), publish.payload().toString(StandardCharsets.UTF_8));
            client.channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build());
        }
        return payloads;
    }

    /**
     * The first of prefix0, prefix1, ... that the node owns.
     */
    private static String ownedBy(final ClientScope owners, final String node, final String prefix) {
        for (int i = 0; ; i++) {
            if (node.equals(owners.getOwner(prefix + i))) {
                return prefix + i;
            }
        }
    }

    @Test
    void subscriberOnSecondNodeGetsPublishesAndRetainedMessagesOfFirst() throws Exception {
        final Injector first = TestNodes.listening(new File(dataDir, "first"), "cross-test", 19010, MEMBERS, 19000);
        final Injector second = TestNodes.listening(new File(dataDir, "second"), "cross-test", 19011, MEMBERS, 19001);
        try {
            final ClientScope owners = first.getInstance(Key.get(ClientScope.class, Qualifier.class));
            for (int i = 0; i < 100 && owners.getNodeIds().size() < 2; i++) {
                Thread.sleep(100);
            }
            final String firstId = first.getInstance(Channel2.class).getLocalNodeId();
            final String secondId = second.getInstance(Channel2.class).getLocalNodeId();

            // retained topics, one owned by each node; a client each (a retained PUBLISH uses up the credits of a new client)
            TestNodes.MqttClient.connect(group, 19000, "ret1").publishAcked(ownedBy(owners, firstId, "state/"), "on-first", true);
            TestNodes.MqttClient.connect(group, 19000, "ret2").publishAcked(ownedBy(owners, secondId, "state/"), "on-second", true);
            final TestNodes.MqttClient pub = TestNodes.MqttClient.connect(group, 19000, "pub");

            // subscribers on node 2 whose client ids are owned by node 1 and by node 2
            for (final String clientId : new String[]{ownedBy(owners, firstId, "sub"), ownedBy(owners, secondId, "sub")}) {
                final TestNodes.MqttClient sub = TestNodes.MqttClient.connect(group, 19001, clientId);
                sub.subscribe("x/#", "state/+");
                assertEquals(Map.of(ownedBy(owners, firstId, "state/"), "on-first", ownedBy(owners, secondId, "state/"), "on-second"),
                        receive(sub, 2, true), clientId);

                pub.publishAcked("x/y", "cross-1", false);
                assertEquals(Map.of("x/y", "cross-1"), receive(sub, 1, false), clientId);
                // acknowledged at the queue's owner: the next publish is delivered too, the first is not again
                pub.publishAcked("x/y", "cross-2", false);
                assertEquals(Map.of("x/y", "cross-2"), receive(sub, 1, false), clientId);
                sub.channel.close().sync();
            }
            // each retained message also stands on its topic's replica
            for (final Injector node : new Injector[]{first, second}) {
                final app.store.AsyncPageStore store = node.getInstance(app.store.AsyncPageStore.class);
                assertEquals("on-first", new String(store.getAsync(ownedBy(owners, firstId, "state/")).get().getPayload(), StandardCharsets.UTF_8));
                assertEquals("on-second", new String(store.getAsync(ownedBy(owners, secondId, "state/")).get().getPayload(), StandardCharsets.UTF_8));
            }
        } finally {
            group.shutdownGracefully();
            TestNodes.stop(second, first);
            // the shutdown hooks run once a JVM: the other test's nodes take the ports after these left
            TestNodes.disconnect(second, first);
        }
    }

    @Test
    void membersOnBothNodesShareTheMessagesEachToOneMember() throws Exception {
        final Injector first = TestNodes.listening(new File(dataDir, "first"), "cross-test", 19010, MEMBERS, 19000);
        final Injector second = TestNodes.listening(new File(dataDir, "second"), "cross-test", 19011, MEMBERS, 19001);
        try {
            TestNodes.awaitNodes(first, 2);
            final List<TestNodes.MqttClient> members = new ArrayList<>();
            for (final int port : new int[]{19000, 19000, 19001}) {
                final TestNodes.MqttClient member = TestNodes.MqttClient.connect(group, port, "member" + members.size());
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
                final TestNodes.MqttClient publisher = TestNodes.MqttClient.connect(group, i % 2 == 0 ? 19000 : 19001, "pub" + i);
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
            // the shutdown hooks run once a JVM: the other test's nodes take the ports after these left
            TestNodes.disconnect(second, first);
        }
    }
}
