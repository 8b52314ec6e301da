package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.NodeModule;
import app.config.ConfigReader;
import channel.Channel2;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.util.ReferenceCountUtil;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qualifiers.Qualifier;
import scope.ClientScope;
import shutdown.ShutdownHookRegistry;

/**
 * Two nodes started as the start wires them, MQTT 3.1.1 clients through netty's codec: a
 * subscriber on node 2 gets a QoS 1 publish of a client on node 1 whichever node owns its client
 * id, and sees the retained messages published on node 1 whichever node owns their topic.
 */
class CrossNodeDeliveryTest {

    private static final String MEMBERS = "127.0.0.1[19010],127.0.0.1[19011]";

    @TempDir
    File dataDir;

    private final EventLoopGroup group = new NioEventLoopGroup(1);

    private Injector node(final String folder, final int mqttPort, final int clusterPort) throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("data.folder", new File(dataDir, folder).getPath());
        settings.setProperty("cluster.name", "cross-test");
        settings.setProperty("cluster.bind.address", "127.0.0.1");
        settings.setProperty("cluster.bind.port", String.valueOf(clusterPort));
        settings.setProperty("cluster.initial.members", MEMBERS);
        settings.setProperty("mqtt.listener.port", String.valueOf(mqttPort));
        final Injector injector = Guice.createInjector(new NodeModule(new ConfigReader(settings)));
        injector.getInstance(app.row.StoreLifecycle.class).start();
        injector.getInstance(cluster.dispatch.ClusterDispatcherStarter.class).start().get(30, TimeUnit.SECONDS);
        injector.getInstance(MqttListener.class).start();
        return injector;
    }

    private BlockingQueue<MqttMessage> connect(final int port, final String clientId, final Channel[] channel) throws Exception {
        final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
        channel[0] = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(final Channel ch) {
                        ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(), new SimpleChannelInboundHandler<MqttMessage>() {
                            @Override
                            protected void channelRead0(final ChannelHandlerContext ctx, final MqttMessage msg) {
                                received.add(ReferenceCountUtil.retain(msg));
                            }
                        });
                    }
                }).connect(new InetSocketAddress("127.0.0.1", port)).sync().channel();
        channel[0].writeAndFlush(MqttMessageBuilders.connect().clientId(clientId)
                .protocolVersion(MqttVersion.MQTT_3_1_1).cleanSession(true).build());
        assertEquals(MqttMessageType.CONNACK, next(received).fixedHeader().messageType());
        return received;
    }

    private static MqttMessage next(final BlockingQueue<MqttMessage> received) throws Exception {
        final MqttMessage message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "nothing received");
        return message;
    }

    private static void publish(final Channel channel, final BlockingQueue<MqttMessage> received, final String topic,
                                final String payload, final boolean retain) throws Exception {
        channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).messageId(7)
                .retained(retain).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build());
        assertEquals(MqttMessageType.PUBACK, next(received).fixedHeader().messageType());
    }

    /**
     * The payloads by topic of the next count PUBLISHes, each acknowledged with PUBACK.
     */
    private static Map<String, String> receive(final Channel channel, final BlockingQueue<MqttMessage> received,
                                               final int count, final boolean retain) throws Exception {
        final Map<String, String> payloads = new HashMap<>();
        for (int i = 0; i < count; i++) {
            final MqttMessage message = next(received);
            assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
            final MqttPublishMessage publish = (MqttPublishMessage) message;
            assertEquals(MqttQoS.AT_LEAST_ONCE, publish.fixedHeader().qosLevel());
            assertEquals(retain, publish.fixedHeader().isRetain());
            payloads.put(publish.variableHeader().topicName(), publish.payload().toString(StandardCharsets.UTF_8));
            channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(publish.variableHeader().packetId()).build());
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
        final Injector first = node("first", 19000, 19010);
        final Injector second = node("second", 19001, 19011);
        try {
            final ClientScope owners = first.getInstance(Key.get(ClientScope.class, Qualifier.class));
            for (int i = 0; i < 100 && owners.getNodeIds().size() < 2; i++) {
                Thread.sleep(100);
            }
            final String firstId = first.getInstance(Channel2.class).getLocalNodeId();
            final String secondId = second.getInstance(Channel2.class).getLocalNodeId();

            // retained topics, one owned by each node; a client each (a retained PUBLISH uses up the credits of a new client)
            final Channel[] pub = new Channel[1];
            BlockingQueue<MqttMessage> pubReceived = connect(19000, "ret1", pub);
            publish(pub[0], pubReceived, ownedBy(owners, firstId, "state/"), "on-first", true);
            pubReceived = connect(19000, "ret2", pub);
            publish(pub[0], pubReceived, ownedBy(owners, secondId, "state/"), "on-second", true);
            pubReceived = connect(19000, "pub", pub);

            // subscribers on node 2 whose client ids are owned by node 1 and by node 2
            for (final String clientId : new String[]{ownedBy(owners, firstId, "sub"), ownedBy(owners, secondId, "sub")}) {
                final Channel[] sub = new Channel[1];
                final BlockingQueue<MqttMessage> subReceived = connect(19001, clientId, sub);
                sub[0].writeAndFlush(MqttMessageBuilders.subscribe().messageId(1).addSubscription(MqttQoS.AT_LEAST_ONCE, "x/#")
                        .addSubscription(MqttQoS.AT_LEAST_ONCE, "state/+").build());
                assertEquals(MqttMessageType.SUBACK, next(subReceived).fixedHeader().messageType());
                assertEquals(Map.of(ownedBy(owners, firstId, "state/"), "on-first", ownedBy(owners, secondId, "state/"), "on-second"),
                        receive(sub[0], subReceived, 2, true), clientId);

                publish(pub[0], pubReceived, "x/y", "cross-1", false);
                assertEquals(Map.of("x/y", "cross-1"), receive(sub[0], subReceived, 1, false), clientId);
                // acknowledged at the queue's owner: the next publish is delivered too, the first is not again
                publish(pub[0], pubReceived, "x/y", "cross-2", false);
                assertEquals(Map.of("x/y", "cross-2"), receive(sub[0], subReceived, 1, false), clientId);
                sub[0].close().sync();
            }
            // each retained message also stands on its topic's replica
            for (final Injector node : new Injector[]{first, second}) {
                final app.store.AsyncPageStore store = node.getInstance(app.store.AsyncPageStore.class);
                assertEquals("on-first", new String(store.getAsync(ownedBy(owners, firstId, "state/")).get().getPayload(), StandardCharsets.UTF_8));
                assertEquals("on-second", new String(store.getAsync(ownedBy(owners, secondId, "state/")).get().getPayload(), StandardCharsets.UTF_8));
            }
        } finally {
            group.shutdownGracefully();
            for (final Injector node : new Injector[]{second, first}) {
                node.getInstance(MqttListener.class).stop();
                node.getInstance(ShutdownHookRegistry.class).runHooks();
            }
        }
    }
}
