package app.connect;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import app.config.ConfigReader;
import listener.ListenerConfig;
import listener.ThrottlingProperties;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

/**
 * The node's MQTT listener: netty on {@code mqtt.listener.bind.address} and
 * {@code mqtt.listener.port} with the pipeline of {@link MqttChannelInitializer}.
 */
@Singleton
public class MqttListener {

    private static final Logger log = LoggerFactory.getLogger(MqttListener.class);

    public static final String BIND_ADDRESS = "mqtt.listener.bind.address";
    public static final String PORT = "mqtt.listener.port";
    private static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";
    private static final int DEFAULT_PORT = 1883;

    /**
     * CONNECT throttling of the listener: a burst of 1,000 CONNECTs, then one every millisecond.
     */
    static final ThrottlingProperties CONNECT_THROTTLING = new ThrottlingProperties(1000, 1_000_000L);

    private final @NotNull ConfigReader config;
    private final @NotNull MqttChannelInitializer.Factory initializerFactory;
    private final @NotNull ShutdownHookRegistry shutdownHooks;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    @Inject
    MqttListener(final @NotNull ConfigReader config,
                 final @NotNull MqttChannelInitializer.Factory initializerFactory,
                 final @NotNull ShutdownHookRegistry shutdownHooks) {
        this.config = config;
        this.initializerFactory = initializerFactory;
        this.shutdownHooks = shutdownHooks;
    }

    /**
     * Binds the listener and registers the hook that closes it.
     *
     * @return the bound address
     */
    public synchronized @NotNull InetSocketAddress start() {
        final String host = setting(BIND_ADDRESS, DEFAULT_BIND_ADDRESS);
        final int port = Integer.parseInt(setting(PORT, String.valueOf(DEFAULT_PORT)));
        final ListenerConfig listenerConfig = new ListenerConfig(host, port, "tcp", "mqtt", CONNECT_THROTTLING);

        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        serverChannel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(initializerFactory.create(listenerConfig))
                .bind(host, port)
                .syncUninterruptibly()
                .channel();
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "MQTT listener shutdown";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.HIGH;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                stop();
            }
        });
        final InetSocketAddress address = (InetSocketAddress) serverChannel.localAddress();
        log.info("MQTT listener on {}", address);
        return address;
    }

    public synchronized void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            serverChannel = null;
        }
    }

    private @NotNull String setting(final @NotNull String key, final @NotNull String defaultValue) {
        try {
            return config.getString(key);
        } catch (final IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
