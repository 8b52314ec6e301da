package app.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.NodeModule;
import app.config.ConfigReader;
import com.google.inject.Guice;
import com.google.inject.Injector;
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
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shutdown.ShutdownHookRegistry;

/**
 * Clients of a lone node, started as the start wires it (NodeModule, stores, cluster, listener),
 * talking plain MQTT 3.1.1 through netty's codec: PUBLISH reaches a subscriber, and a retained
 * message is sent after SUBACK.
 */
class MqttFrontHandlerTest {

    @TempDir
    File dataDir;

    private Injector injector;
    private MqttListener listener;
    private InetSocketAddress address;
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    @BeforeEach
    void startNode() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("data.folder", dataDir.getPath());
        settings.setProperty("mqtt.listener.port", "18851");
        settings.setProperty("cluster.bind.port", "17851");
        settings.setProperty("cluster.initial.members", "127.0.0.1[17851]");
        injector = Guice.createInjector(new NodeModule(new ConfigReader(settings)));
        injector.getInstance(app.row.StoreLifecycle.class).start();
        injector.getInstance(cluster.dispatch.ClusterDispatcherStarter.class).start().get(30, TimeUnit.SECONDS);
        listener = injector.getInstance(MqttListener.class);
        address = listener.start();
    }

    @AfterEach
    void stopNode() {
        group.shutdownGracefully();
        listener.stop();
        injector.getInstance(ShutdownHookRegistry.class).runHooks();
    }

    private BlockingQueue<MqttMessage> connect(final String clientId, final Channel[] channel) throws Exception {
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
                }).connect(address).sync().channel();
        channel[0].writeAndFlush(MqttMessageBuilders.connect().clientId(clientId)
                .protocolVersion(MqttVersion.MQTT_3_1_1).cleanSession(true).build());
        assertEquals(MqttMessageType.CONNACK, next(received).fixedHeader().messageType());
        return received;
    }

    private static MqttMessage next(final BlockingQueue<MqttMessage> received) throws Exception {
        final MqttMessage message = received.poll(10, TimeUnit.SECONDS);
        assertTrue(message != null, "nothing received");
        return message;
    }

    private static void subscribe(final Channel channel, final BlockingQueue<MqttMessage> received, final String filter) throws Exception {
        channel.writeAndFlush(MqttMessageBuilders.subscribe().messageId(1).addSubscription(MqttQoS.AT_LEAST_ONCE, filter).build());
        assertEquals(MqttMessageType.SUBACK, next(received).fixedHeader().messageType());
    }

    private static void publish(final Channel channel, final String topic, final String payload, final boolean retain) {
        channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).messageId(7)
                .retained(retain).payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build());
    }

    private static void assertPublish(final MqttMessage message, final String topic, final String payload, final boolean retain) {
        assertEquals(MqttMessageType.PUBLISH, message.fixedHeader().messageType());
        final MqttPublishMessage publish = (MqttPublishMessage) message;
        assertEquals(topic, publish.variableHeader().topicName());
        assertEquals(payload, publish.payload().toString(StandardCharsets.UTF_8));
        assertEquals(retain, publish.fixedHeader().isRetain());
    }

    @Test
    void subscriberReceivesPublishOfAnotherClient() throws Exception {
        final Channel[] sub = new Channel[1];
        final BlockingQueue<MqttMessage> subReceived = connect("sub", sub);
        subscribe(sub[0], subReceived, "lamp/+");
        // also kept with the client's session (client detail, backup)
        assertEquals("lamp/+", injector.getInstance(app.binding.SubscriptionStore.class).getSubscriptions("sub").get()
                .iterator().next().getTopic());

        final Channel[] pub = new Channel[1];
        final BlockingQueue<MqttMessage> pubReceived = connect("pub", pub);
        publish(pub[0], "lamp/1", "on", false);

        assertEquals(MqttMessageType.PUBACK, next(pubReceived).fixedHeader().messageType());
        assertPublish(next(subReceived), "lamp/1", "on", false);
    }

    @Test
    void retainedMessageIsSentAfterSuback() throws Exception {
        final Channel[] pub = new Channel[1];
        final BlockingQueue<MqttMessage> pubReceived = connect("pub", pub);
        publish(pub[0], "door/1", "open", true);
        assertEquals(MqttMessageType.PUBACK, next(pubReceived).fixedHeader().messageType());

        final Channel[] sub = new Channel[1];
        final BlockingQueue<MqttMessage> subReceived = connect("sub", sub);
        subscribe(sub[0], subReceived, "door/#");
        assertPublish(next(subReceived), "door/1", "open", true);
    }
}
