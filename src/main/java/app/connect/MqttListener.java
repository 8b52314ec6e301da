/*
 * Runs netty server sockets that accept MQTT connections: one plain TCP listener and, when a TLS
 * port is configured, a second TLS listener on the same host, both sharing one accepting group and
 * one worker group. start reads the settings, binds the plain listener, then builds the TLS
 * listener's key, certificate chain, optional trust managers and optional OCSP certificate id from
 * keystore files, and binds it too. Every bind goes through one helper, which makes the child
 * pipeline with the injected initializer factory and records the server channel in a list.
 * getAddresses and stop walk that list, and a synchronous shutdown hook registered by start calls
 * stop.
 */
package app.connect;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import annotations.Nullable;
import app.config.ConfigReader;
import certificate.CertificateId;
import listener.ListenerConfig;
import listener.ThrottlingProperties;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

/**
 * The node's MQTT listener: netty on {@code mqtt.listener.bind.address} and
 * {@code mqtt.listener.port} with the pipeline of {@link MqttChannelInitializer}; when
 * {@code mqtt.tls.listener.port} is set, also a TLS listener (OpenSSL engine, OCSP stapling) on the
 * same address with the key and certificate chain of the keystore {@code mqtt.tls.listener.keystore.path}
 * (password {@code mqtt.tls.listener.keystore.password}, also the key's); with a trust store
 * {@code mqtt.tls.listener.truststore.path} (password {@code mqtt.tls.listener.truststore.password}) it
 * asks the client for a certificate, which that trust store has to trust when one is sent.
 */
@Singleton
public class MqttListener {

    private static final Logger log = LoggerFactory.getLogger(MqttListener.class);

    public static final String BIND_ADDRESS = "mqtt.listener.bind.address";
    public static final String PORT = "mqtt.listener.port";
    private static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";
    private static final int DEFAULT_PORT = 1883;
    /**
     * Has no default: an empty or unreadable value leaves the TLS listener off, and any other
     * value must parse as an int or start fails.
     */
    public static final String TLS_PORT = "mqtt.tls.listener.port";
    public static final String TLS_KEYSTORE_PATH = "mqtt.tls.listener.keystore.path";
    public static final String TLS_KEYSTORE_PASSWORD = "mqtt.tls.listener.keystore.password";
    public static final String TLS_TRUSTSTORE_PATH = "mqtt.tls.listener.truststore.path";
    public static final String TLS_TRUSTSTORE_PASSWORD = "mqtt.tls.listener.truststore.password";

    /**
     * Seconds after which a fetched OCSP response of the TLS listener's certificate is fetched again.
     */
    static final int OCSP_REFRESH_INTERVAL = 3600;

    /**
     * CONNECT throttling of the listener: a burst of 1,000 CONNECTs, then one every millisecond.
     */
    static final ThrottlingProperties CONNECT_THROTTLING = new ThrottlingProperties(1000, 1_000_000L);

    private final @NotNull ConfigReader config;
    private final @NotNull MqttChannelInitializer.Factory initializerFactory;
    private final @NotNull ShutdownHookRegistry shutdownHooks;

    /**
     * Created in start and shut down by stop; the boss group has one thread, which accepts on
     * every server channel, and the worker group serves the accepted connections.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Server channels in bind order, plain first; a non-empty list is what tells stop there is
     * something to close.
     */
    private final @NotNull List<Channel> serverChannels = new ArrayList<>();

    @Inject
    MqttListener(final @NotNull ConfigReader config,
                 final @NotNull MqttChannelInitializer.Factory initializerFactory,
                 final @NotNull ShutdownHookRegistry shutdownHooks) {
        this.config = config;
        this.initializerFactory = initializerFactory;
        this.shutdownHooks = shutdownHooks;
    }

    /**
     * Binds the listener(s) and registers the hook that closes them.
     *
     * @return the bound address of the plain listener
     */
    public synchronized @NotNull InetSocketAddress start() {
        // A configured plain port that is not a number throws NumberFormatException here, before
        // any event loop group exists.
        final String host = setting(BIND_ADDRESS, DEFAULT_BIND_ADDRESS);
        final int port = Integer.parseInt(setting(PORT, String.valueOf(DEFAULT_PORT)));

        // The groups must exist before bind runs, since bind hands both to the bootstrap.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        // The plain listener gets neither an SSL context nor a certificate id; a failed bind
        // throws out of start right here.
        final InetSocketAddress address =
                bind(new ListenerConfig(host, port, "tcp", "mqtt", CONNECT_THROTTLING), null, null);
        final String tlsPort = setting(TLS_PORT, "");
        // The TLS listener shares host, protocol and throttling with the plain one and differs
        // only in port and scheme.
        if (!tlsPort.isEmpty()) {
            try {
                startTls(new ListenerConfig(host, Integer.parseInt(tlsPort), "tls", "mqtt", CONNECT_THROTTLING));
            } catch (final Throwable t) {
                // Any failure of the TLS setup, including a non-numeric TLS port, closes the plain
                // listener already bound and shuts both groups down before the error propagates.
                stop();
                throw t;
            }
        }
        // Registered only once every listener is bound; it calls stop synchronously, which does
        // nothing if stop has already run.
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
        // Only the plain listener's address is returned; the TLS address is the second entry of
        // getAddresses.
        return address;
    }

    /**
     * Opens the TLS listener with the OpenSSL engine; the server certificate's OCSP response is
     * stapled, its issuer is the next certificate of the chain (the certificate itself when alone).
     *
     * @return the bound address
     */
    private @NotNull InetSocketAddress startTls(final @NotNull ListenerConfig listenerConfig) {
        // One password, empty when unset, opens both the keystore and the private key inside it.
        final char[] password = setting(TLS_KEYSTORE_PASSWORD, "").toCharArray();
        final PrivateKey key;
        final X509Certificate[] chain;
        // An empty trust store path leaves trustManagers null, which later selects
        // ClientAuth.NONE.
        final String trustStorePath = setting(TLS_TRUSTSTORE_PATH, "");
        TrustManagerFactory trustManagers = null;
        try {
            // The keystore path is read without a default, so a failing lookup lands in the catch
            // below together with load errors.
            final KeyStore keyStore = keyStore(config.getString(TLS_KEYSTORE_PATH), password);
            // The first key entry in the keystore's alias enumeration supplies both the key and
            // the chain.
            final String alias = keyAlias(keyStore);
            key = (PrivateKey) keyStore.getKey(alias, password);
            final Certificate[] certificates = keyStore.getCertificateChain(alias);
            // Copies into an X509Certificate array as forServer and CertificateId need; a
            // non-X.509 entry fails here with an exception the catch wraps.
            chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
            if (!trustStorePath.isEmpty()) {
                trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust store has its own password, empty when unset.
                trustManagers.init(keyStore(trustStorePath, setting(TLS_TRUSTSTORE_PASSWORD, "").toCharArray()));
            }
        } catch (final Exception e) {
            // Every read failure becomes one IllegalStateException naming the listener config,
            // which start catches to close what it bound.
            throw new IllegalStateException("Cannot read the keystore or trust store of the TLS listener " + listenerConfig, e);
        }
        final SslContext sslContext;
        try {
            // OCSP stapling in netty needs the OpenSSL provider, so a missing native OpenSSL
            // surfaces from build() into the catch below.
            sslContext = SslContextBuilder.forServer(key, chain)
                    .sslProvider(SslProvider.OPENSSL)
                    .enableOcsp(true)
                    .trustManager(trustManagers)
                    .clientAuth(trustManagers == null ? ClientAuth.NONE : ClientAuth.OPTIONAL)
                    .build();
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot create the OpenSSL context of the TLS listener " + listenerConfig, e);
        }
        // Stapled only when the certificate names an OCSP responder (authority information access).
        final CertificateId certificateId = chain[0].getExtensionValue(Extension.authorityInfoAccess.getId()) == null ? null
                : new CertificateId(chain[0], chain.length > 1 ? chain[1] : chain[0], OCSP_REFRESH_INTERVAL);
        // certificateId is null when the certificate names no OCSP responder, and the initializer
        // then gets no id.
        return bind(listenerConfig, sslContext, certificateId);
    }

    /**
     * Loads a keystore of the JVM's default type from a file; the stream is closed whether loading
     * succeeds or throws, and a missing file or wrong password throws to the caller.
     */
    private static @NotNull KeyStore keyStore(final @NotNull String path, final char[] password) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
            return keyStore;
        }
    }

    /**
     * Trusted-certificate entries are skipped; a keystore holding none but those throws
     * IllegalStateException, which startTls wraps.
     */
    private static @NotNull String keyAlias(final @NotNull KeyStore keyStore) throws Exception {
        final Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new IllegalStateException("The keystore holds no key");
    }

    /**
     * Blocks until the socket is bound; on failure syncUninterruptibly rethrows the cause and
     * nothing is added to serverChannels. The returned local address carries the real port, so a
     * configured port 0 shows the port the system chose.
     */
    private @NotNull InetSocketAddress bind(final @NotNull ListenerConfig listenerConfig,
                                            final @Nullable SslContext sslContext,
                                            final @Nullable CertificateId certificateId) {
        final Channel serverChannel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(initializerFactory.create(listenerConfig, sslContext, certificateId))
                .bind(listenerConfig.getHost(), listenerConfig.getPort())
                .syncUninterruptibly()
                .channel();
        serverChannels.add(serverChannel);
        final InetSocketAddress address = (InetSocketAddress) serverChannel.localAddress();
        log.info("MQTT listener {} on {}", listenerConfig.getScheme(), address);
        return address;
    }

    /**
     * @return the bound addresses, the plain listener's first
     */
    public synchronized @NotNull List<InetSocketAddress> getAddresses() {
        // Reads localAddress from each recorded channel, so the list is empty before start and
        // after stop.
        final List<InetSocketAddress> addresses = new ArrayList<>();
        for (final Channel channel : serverChannels) {
            addresses.add((InetSocketAddress) channel.localAddress());
        }
        return addresses;
    }

    public synchronized void stop() {
        // The emptiness check makes repeated calls harmless: a later call, such as the shutdown
        // hook after an explicit stop, finds the list cleared. Channels are closed and awaited one
        // by one before the groups get shutdownGracefully, whose completion is not awaited.
        if (!serverChannels.isEmpty()) {
            for (final Channel channel : serverChannels) {
                channel.close().syncUninterruptibly();
            }
            serverChannels.clear();
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * An IllegalArgumentException from the config reader counts as not set and yields the default;
     * other exceptions propagate.
     */
    private @NotNull String setting(final @NotNull String key, final @NotNull String defaultValue) {
        try {
            return config.getString(key);
        } catch (final IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
