package app.connect;

import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

import annotations.NotNull;
import app.mqtt.packet.MqttPacketAdapter;
import app.publish.credit.OverloadProtectionHandler;
import app.throttle.ConnectOverloadProtectionHandler;
import connection.ConnectionRejector;
import listener.ListenerConfig;
import proxy.ProxyProtocolDetector;
import ssl.SslOnNonSslListenerHandler;
import util.AttributeKeys;

/**
 * The pipeline of a plain MQTT listener's channel: PROXY protocol detection, the check for TLS on
 * the plain listener, netty's MQTT codec with the adapter to the project's packets, CONNECT and
 * publish overload protection, and the front that hands the packets to the services.
 */
public class MqttChannelInitializer extends ChannelInitializer<Channel> {

    private final @NotNull ListenerConfig listenerConfig;
    private final @NotNull ConnectionRejector rejector;
    private final @NotNull ConnectOverloadProtectionHandler connectOverloadProtectionHandler;
    private final @NotNull OverloadProtectionHandler overloadProtectionHandler;
    private final @NotNull Provider<MqttFrontHandler> frontHandlers;

    MqttChannelInitializer(final @NotNull ListenerConfig listenerConfig,
                           final @NotNull ConnectionRejector rejector,
                           final @NotNull ConnectOverloadProtectionHandler connectOverloadProtectionHandler,
                           final @NotNull OverloadProtectionHandler overloadProtectionHandler,
                           final @NotNull Provider<MqttFrontHandler> frontHandlers) {
        this.listenerConfig = listenerConfig;
        this.rejector = rejector;
        this.connectOverloadProtectionHandler = connectOverloadProtectionHandler;
        this.overloadProtectionHandler = overloadProtectionHandler;
        this.frontHandlers = frontHandlers;
    }

    @Override
    protected void initChannel(final @NotNull Channel channel) {
        channel.attr(AttributeKeys.LISTENER_CONFIG).set(listenerConfig);
        final ChannelPipeline pipeline = channel.pipeline();
        pipeline.addLast("proxy_protocol_detector", new ProxyProtocolDetector());
        pipeline.addLast("ssl_on_non_ssl_listener_handler", new SslOnNonSslListenerHandler(rejector));
        pipeline.addLast("mqtt_message_encoder", MqttEncoder.INSTANCE);
        pipeline.addLast("mqtt_message_decoder", new MqttDecoder());
        pipeline.addLast("mqtt_packet_adapter", new MqttPacketAdapter());
        pipeline.addLast("connect_overload_protection_handler", connectOverloadProtectionHandler);
        pipeline.addLast("overload_protection_handler", overloadProtectionHandler);
        pipeline.addLast("mqtt_front_handler", frontHandlers.get());
    }

    /**
     * Creates the initializer of one listener.
     */
    public static class Factory {

        private final @NotNull ConnectionRejector rejector;
        private final @NotNull Provider<ConnectOverloadProtectionHandler> connectOverloadProtectionHandler;
        private final @NotNull Provider<OverloadProtectionHandler> overloadProtectionHandler;
        private final @NotNull Provider<MqttFrontHandler> frontHandlers;

        @Inject
        Factory(final @NotNull ConnectionRejector rejector,
                final @NotNull Provider<ConnectOverloadProtectionHandler> connectOverloadProtectionHandler,
                final @NotNull Provider<OverloadProtectionHandler> overloadProtectionHandler,
                final @NotNull Provider<MqttFrontHandler> frontHandlers) {
            this.rejector = rejector;
            this.connectOverloadProtectionHandler = connectOverloadProtectionHandler;
            this.overloadProtectionHandler = overloadProtectionHandler;
            this.frontHandlers = frontHandlers;
        }

        @NotNull MqttChannelInitializer create(final @NotNull ListenerConfig listenerConfig) {
            return new MqttChannelInitializer(listenerConfig, rejector, connectOverloadProtectionHandler.get(),
                    overloadProtectionHandler.get(), frontHandlers);
        }
    }
}
