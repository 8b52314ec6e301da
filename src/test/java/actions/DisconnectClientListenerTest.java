package actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.NodeModule;
import app.binding.ClientSessionStore;
import app.config.ConfigReader;
import app.connect.MqttListener;
import app.ui.TestUi;

import com.google.common.util.concurrent.Futures;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.bootstrap.Bootstrap;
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
import io.netty.handler.codec.mqtt.MqttReasonCodeAndPropertiesVariableHeader;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shutdown.ShutdownHookRegistry;

/**
 * "Disconnect Client" of the client detail closes the connection of an MQTT 5 client, with a DISCONNECT
 * of reason ADMINISTRATIVE_ACTION, on a lone node started as the start wires it.
 */
class DisconnectClientListenerTest {

    @TempDir
    File dataDir;

    @Test
    void disconnect_client_closes_the_connection() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("data.folder", dataDir.getPath());
        settings.setProperty("mqtt.listener.port", "19300");
        settings.setProperty("cluster.bind.port", "19301");
        settings.setProperty("cluster.initial.members", "127.0.0.1[19301]");
        final Injector injector = Guice.createInjector(new NodeModule(new ConfigReader(settings)));
        injector.getInstance(app.row.StoreLifecycle.class).start();
        injector.getInstance(cluster.dispatch.ClusterDispatcherStarter.class).start().get(30, TimeUnit.SECONDS);
        final MqttListener listener = injector.getInstance(MqttListener.class);
        final EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
            final Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(final Channel ch) {
                            ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(), new SimpleChannelInboundHandler<MqttMessage>() {
                                @Override
                                protected void channelRead0(final ChannelHandlerContext ctx, final MqttMessage msg) {
                                    received.add(msg);
                                }
                            });
                        }
                    }).connect(listener.start()).sync().channel();
            channel.writeAndFlush(MqttMessageBuilders.connect().clientId("c1").protocolVersion(MqttVersion.MQTT_5).cleanSession(false).build());
            assertEquals(MqttMessageType.CONNACK, received.poll(10, TimeUnit.SECONDS).fixedHeader().messageType());
            final ClientSessionStore sessions = injector.getInstance(ClientSessionStore.class);

            new DisconnectClientListener(new TestUi(), "c1", false, true, sessions).buttonClick(null);

            final MqttMessage disconnect = received.poll(10, TimeUnit.SECONDS);
            assertEquals(MqttMessageType.DISCONNECT, disconnect.fixedHeader().messageType());
            assertEquals((byte) 0x98, ((MqttReasonCodeAndPropertiesVariableHeader) disconnect.variableHeader()).reasonCode());
            assertTrue(channel.closeFuture().await(10, TimeUnit.SECONDS));
            assertFalse(Futures.getUnchecked(sessions.isClientConnected("c1")));
        } finally {
            group.shutdownGracefully();
            listener.stop();
            injector.getInstance(ShutdownHookRegistry.class).runHooks();
        }
    }
}
