package app.connect;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import annotations.NotNull;
import annotations.Nullable;
import app.mqtt.packet.MqttPacketAdapter;
import app.publish.credit.OverloadProtectionHandler;
import app.throttle.ConnectOverloadProtectionHandler;
import certificate.CertificateId;
import connection.ConnectionRejector;
import listener.ListenerConfig;
import proxy.ProxyProtocolDetector;
import security.CertificateHolder;
import ssl.OcspResponseCache;
import ssl.OcspStaplingHandler;
import ssl.SslOnNonSslListenerHandler;
import util.AttributeKeys;

/**
 * The pipeline of a plain MQTT listener's channel: PROXY protocol detection, the check for TLS on
 * the plain listener, netty's MQTT codec with the adapter to the project's packets, CONNECT and
 * publish overload protection, and the front that hands the packets to the services. A TLS
 * listener has the SSL handler (OpenSSL engine) with the OCSP stapling handler in front of it
 * instead of the check for TLS; once its handshake is done, the channel holds the client's certificate
 * (null when it sent none).
 */
public class MqttChannelInitializer extends ChannelInitializer<Channel> {

    private final @NotNull ListenerConfig listenerConfig;
    private final @NotNull ConnectionRejector rejector;
    private final @NotNull ConnectOverloadProtectionHandler connectOverloadProtectionHandler;
    private final @NotNull OverloadProtectionHandler overloadProtectionHandler;
    private final @NotNull Provider<MqttFrontHandler> frontHandlers;
    private final @NotNull OcspResponseCache ocspResponseCache;
    private final @Nullable SslContext sslContext;
    private final @Nullable CertificateId certificateId;
    private final @NotNull MetricRegistry metricRegistry;

    MqttChannelInitializer(final @NotNull ListenerConfig listenerConfig,
                           final @NotNull ConnectionRejector rejector,
                           final @NotNull ConnectOverloadProtectionHandler connectOverloadProtectionHandler,
                           final @NotNull OverloadProtectionHandler overloadProtectionHandler,
                           final @NotNull Provider<MqttFrontHandler> frontHandlers,
                           final @NotNull OcspResponseCache ocspResponseCache,
                           final @Nullable SslContext sslContext,
                           final @Nullable CertificateId certificateId,
                           final @NotNull MetricRegistry metricRegistry) {
        this.listenerConfig = listenerConfig;
        this.rejector = rejector;
        this.connectOverloadProtectionHandler = connectOverloadProtectionHandler;
        this.overloadProtectionHandler = overloadProtectionHandler;
        this.frontHandlers = frontHandlers;
        this.ocspResponseCache = ocspResponseCache;
        this.sslContext = sslContext;
        this.certificateId = certificateId;
        this.metricRegistry = metricRegistry;
    }

    @Override
    protected void initChannel(final @NotNull Channel channel) {
        channel.attr(AttributeKeys.LISTENER_CONFIG).set(listenerConfig);
        channel.attr(AttributeKeys.LISTENER_NAME).set(listenerConfig.getScheme() + "-listener");
        final ChannelPipeline pipeline = channel.pipeline();
        pipeline.addLast("proxy_protocol_detector", new ProxyProtocolDetector());
        if (sslContext == null) {
            pipeline.addLast("ssl_on_non_ssl_listener_handler", new SslOnNonSslListenerHandler(rejector));
        } else {
            // The SSL handler first: the stapling handler looks it up once the OCSP response is there,
            // and holds back the client's bytes (its hello) in front of it until then.
            final SslHandler sslHandler = sslContext.newHandler(channel.alloc());
            pipeline.addLast("ssl_handler", sslHandler);
            sslHandler.handshakeFuture().addListener(handshake -> {
                if (handshake.isSuccess()) {
                    channel.attr(AttributeKeys.CERTIFICATE).set(new CertificateHolder(clientCertificate(sslHandler)));
                }
            });
            if (certificateId != null) {
                pipeline.addBefore("ssl_handler", "ocsp_stapling_handler", new OcspStaplingHandler(ocspResponseCache, certificateId));
            }
        }
        pipeline.addLast("mqtt_message_encoder", MqttEncoder.INSTANCE);
        pipeline.addLast("mqtt_message_decoder", new MqttDecoder());
        pipeline.addLast("mqtt_packet_adapter", new MqttPacketAdapter(metricRegistry));
        pipeline.addLast("connect_overload_protection_handler", connectOverloadProtectionHandler);
        pipeline.addLast("overload_protection_handler", overloadProtectionHandler);
        pipeline.addLast("mqtt_front_handler", frontHandlers.get());
    }

    private static @Nullable Certificate clientCertificate(final @NotNull SslHandler sslHandler) {
        try {
            return sslHandler.engine().getSession().getPeerCertificates()[0];
        } catch (final SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /**
     * Creates the initializer of one listener.
     */
    public static class Factory {

        private final @NotNull ConnectionRejector rejector;
        private final @NotNull Provider<ConnectOverloadProtectionHandler> connectOverloadProtectionHandler;
        private final @NotNull Provider<OverloadProtectionHandler> overloadProtectionHandler;
        private final @NotNull Provider<MqttFrontHandler> frontHandlers;
        private final @NotNull OcspResponseCache ocspResponseCache;
        private final @NotNull MetricRegistry metricRegistry;

        @Inject
        Factory(final @NotNull ConnectionRejector rejector,
                final @NotNull Provider<ConnectOverloadProtectionHandler> connectOverloadProtectionHandler,
                final @NotNull Provider<OverloadProtectionHandler> overloadProtectionHandler,
                final @NotNull Provider<MqttFrontHandler> frontHandlers,
                final @NotNull OcspResponseCache ocspResponseCache,
                final @NotNull MetricRegistry metricRegistry) {
            this.rejector = rejector;
            this.connectOverloadProtectionHandler = connectOverloadProtectionHandler;
            this.overloadProtectionHandler = overloadProtectionHandler;
            this.frontHandlers = frontHandlers;
            this.ocspResponseCache = ocspResponseCache;
            this.metricRegistry = metricRegistry;
        }

        /**
         * @param sslContext    null for a plain listener
         * @param certificateId the server certificate whose OCSP response is stapled, null for none
         */
        @NotNull MqttChannelInitializer create(final @NotNull ListenerConfig listenerConfig,
                                               final @Nullable SslContext sslContext,
                                               final @Nullable CertificateId certificateId) {
            return new MqttChannelInitializer(listenerConfig, rejector, connectOverloadProtectionHandler.get(),
                    overloadProtectionHandler.get(), frontHandlers, ocspResponseCache, sslContext, certificateId, metricRegistry);
        }
    }
}
