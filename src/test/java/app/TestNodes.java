package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.config.ConfigReader;
import app.connect.MqttListener;
import com.google.common.collect.ObjectArrays;
import app.row.StoreLifecycle;
import channel.Channel2;
import cluster.dispatch.ClusterDispatcherStarter;
import com.google.inject.Guice;
import com.google.inject.Injector;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.util.ReferenceCountUtil;
import shutdown.ShutdownHookRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Nodes of the tests, built and started as the start builds them (NodeModule, stores, cluster), and a raw MQTT client.
 */
public final class TestNodes {

    private TestNodes() {
    }

    /**
     * Settings of the given keys and values.
     */
    public static Properties settings(final String... pairs) {
        final Properties settings = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /**
     * A node's settings: data folder, cluster name, bind port on 127.0.0.1, initial members, then extra keys and values.
     */
    public static Properties settings(final File folder, final String cluster, final int port, final String members,
                                      final String... extra) {
        final Properties settings = settings(extra);
        settings.putAll(settings("data.folder", folder.getPath(), "cluster.name", cluster, "cluster.bind.address", "127.0.0.1",
                "cluster.bind.port", String.valueOf(port), "cluster.initial.members", members));
        return settings;
    }

    /**
     * Starts the stores and the cluster of the node and waits until it has joined.
     */
    public static Injector start(final Injector node) throws Exception {
        node.getInstance(StoreLifecycle.class).start();
        node.getInstance(ClusterDispatcherStarter.class).start().get(60, TimeUnit.SECONDS);
        return node;
    }

    /**
     * A node of the settings {@link #settings(File, String, int, String, String...)}, started.
     */
    public static Injector node(final File folder, final String cluster, final int port, final String members,
                                final String... extra) throws Exception {
        return start(Guice.createInjector(new NodeModule(new ConfigReader(settings(folder, cluster, port, members, extra)))));
    }

    /**
     * A node of {@link #node(File, String, int, String, String...)} with its MQTT listener on the MQTT port, started.
     */
    public static Injector listening(final File folder, final String cluster, final int port, final String members,
                                     final int mqttPort, final String... extra) throws Exception {
        final Injector node = node(folder, cluster, port, members,
                ObjectArrays.concat(extra, new String[]{"mqtt.listener.port", String.valueOf(mqttPort)}, String.class));
        node.getInstance(MqttListener.class).start();
        return node;
    }

    /**
     * Waits up to ten seconds until the node sees the given number of nodes.
     */
    public static void awaitNodes(final Injector node, final int count) throws InterruptedException {
        for (int i = 0; i < 100 && node.getInstance(Channel2.class).getNodes().size() < count; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The nodes leave the cluster, in this order.
     */
    public static void disconnect(final Injector... nodes) {
        for (final Injector node : nodes) {
            node.getInstance(Channel2.class).disconnect();
        }
    }

    /**
     * Stops the MQTT listener of each node and runs its shutdown hooks, in this order.
     */
    public static void stop(final Injector... nodes) {
        for (final Injector node : nodes) {
            node.getInstance(MqttListener.class).stop();
            node.getInstance(ShutdownHookRegistry.class).runHooks();
        }
    }

    /**
     * An MQTT client through netty's codec; what it receives is queued.
     */
    public static final class MqttClient {

        public final Channel channel;
        public final MqttConnAckMessage connAck;
        private final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();

        /**
         * Connects and takes the CONNACK.
         */
        public MqttClient(final EventLoopGroup group, final SocketAddress address, final String clientId,
                          final MqttVersion version, final boolean cleanSession) throws Exception {
            this(group, address, clientId, version, cleanSession, MqttProperties.NO_PROPERTIES);
        }

        /**
         * Connects with the CONNECT properties (MQTT 5) and takes the CONNACK.
         */
        public MqttClient(final EventLoopGroup group, final SocketAddress address, final String clientId,
                          final MqttVersion version, final boolean cleanSession, final MqttProperties properties) throws Exception {
            this(group, address, clientId, version, cleanSession, properties, null);
        }

        /**
         * Connects with the CONNECT properties (MQTT 5), through TLS when an SSL context is given, and takes the CONNACK.
         */
        public MqttClient(final EventLoopGroup group, final SocketAddress address, final String clientId, final MqttVersion version,
                          final boolean cleanSession, final MqttProperties properties, final SslContext ssl) throws Exception {
            channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(final Channel ch) {
                            if (ssl != null) {
                                ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
                            }
                            ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(), new SimpleChannelInboundHandler<MqttMessage>() {
                                @Override
                                protected void channelRead0(final ChannelHandlerContext ctx, final MqttMessage msg) {
                                    received.add(ReferenceCountUtil.retain(msg));
                                }
                            });
                        }
                    }).connect(address).sync().channel();
            channel.writeAndFlush(MqttMessageBuilders.connect().clientId(clientId).protocolVersion(version)
                    .cleanSession(cleanSession).properties(properties).build());
            final MqttMessage connAck = next();
            assertEquals(MqttMessageType.CONNACK, connAck.fixedHeader().messageType());
            this.connAck = (MqttConnAckMessage) connAck;
        }

        /**
         * An MQTT 3.1.1 client with a clean session, connected to the port of 127.0.0.1.
         */
        public static MqttClient connect(final EventLoopGroup group, final int port, final String clientId) throws Exception {
            return new MqttClient(group, new InetSocketAddress("127.0.0.1", port), clientId, MqttVersion.MQTT_3_1_1, true);
        }

        /**
         * The next message received, within ten seconds.
         */
        public MqttMessage next() throws InterruptedException {
            final MqttMessage message = poll(10_000);
            assertNotNull(message, "nothing received");
            return message;
        }

        /**
         * The next message received within the given milliseconds, null if none.
         */
        public MqttMessage poll(final long millis) throws InterruptedException {
            return received.poll(millis, TimeUnit.MILLISECONDS);
        }

        /**
         * Subscribes to the filters with QoS 1 and takes the SUBACK.
         */
        public void subscribe(final String... filters) throws InterruptedException {
            final MqttMessageBuilders.SubscribeBuilder subscribe = MqttMessageBuilders.subscribe().messageId(1);
            for (final String filter : filters) {
                subscribe.addSubscription(MqttQoS.AT_LEAST_ONCE, filter);
            }
            channel.writeAndFlush(subscribe.build());
            assertEquals(MqttMessageType.SUBACK, next().fixedHeader().messageType());
        }

        /**
         * Sends a QoS 1 PUBLISH of packet id 7.
         */
        public void publish(final String topic, final String payload, final boolean retain) {
            channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).messageId(7)
                    .retained(retain).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build());
        }

        /**
         * Sends a QoS 1 PUBLISH of packet id 7 and takes its PUBACK.
         */
        public void publishAcked(final String topic, final String payload, final boolean retain) throws InterruptedException {
            publish(topic, payload, retain);
            assertEquals(MqttMessageType.PUBACK, next().fixedHeader().messageType());
        }
    }
}
