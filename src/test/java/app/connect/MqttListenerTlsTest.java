/*
 * The tests create their certificates in memory with Bouncy Castle, write them to a PKCS12 file in
 * a JUnit temp directory, and point the listener's TLS properties at that file. The first test
 * runs an OCSP responder on the JDK's HTTP server and names it in the server certificate. It then
 * checks, through an OpenSSL-backed netty client, that the handshake carries a stapled answer for
 * that certificate and that an MQTT CONNECT is accepted afterwards. The second test uses the same
 * file as keystore and truststore, so a client certificate signed by the test CA is accepted and
 * shows up in the client detail. The third test names a keystore file that does not exist and
 * expects start to fail with no port left bound.
 */
package app.connect;

import app.TestNodes;
import app.client.ClientQueryApi;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.ssl.ReferenceCountedOpenSslEngine;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttListenerTlsTest {

    /**
     * Every certificate here names this issuer. certificate() compares a subject against its
     * string form to decide whether to mark the certificate as a CA.
     */
    private static final X500Name CA = new X500Name("CN=Test CA");

    @Test
    void tlsListenerStaplesTheResponderAnswerAndAcceptsConnect(@TempDir final Path dir) throws Exception {
        final KeyPair caKeys = keyPair();
        final ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        // The CA certificate is self-issued, with the same name as issuer and subject. It is valid
        // from one minute ago to one hour ahead, and its critical basic constraints mark it as a
        // CA.
        final X509CertificateHolder caHolder = new JcaX509v3CertificateBuilder(CA, BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 3_600_000), CA, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(caSigner);
        final X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(caHolder);

        // the OCSP responder on 127.0.0.1: GOOD for every certificate asked for, the nonce echoed
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port; getAddress reads it back later to build the
        // URL placed in the server certificate.
        final HttpServer responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        responder.createContext("/", exchange -> {
            try {
                requests.incrementAndGet();
                // The request body is the DER-encoded OCSP request.
                final OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                // The responder is identified by the CA's name, and the CA's key signs the answer
                // below.
                final BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(CA));
                // Each certificate id in the request gets a GOOD status, so the answer covers
                // whatever serial was asked about.
                for (final Req single : request.getRequestList()) {
                    builder.addResponse(single.getCertID(), CertificateStatus.GOOD);
                }
                // A nonce from the request is echoed in the response extensions, so a client that
                // checks its nonce finds its own value.
                final Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                if (nonce != null) {
                    builder.setResponseExtensions(new Extensions(nonce));
                }
                // The CA certificate is included with the signed answer so it can be verified, and
                // the production time is now.
                final BasicOCSPResp basic = builder.build(caSigner, new X509CertificateHolder[]{caHolder}, new Date());
                // The basic answer is wrapped in an OCSP response with status SUCCESSFUL and
                // encoded to bytes.
                final byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                // The Content-Length must be set to the exact body length before the body is
                // written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (final Exception e) {
                // Any failure is answered with status 500 and no body; -1 tells HttpServer there
                // is no response body.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        responder.start();

        final KeyPair serverKeys = keyPair();
        final X509Certificate serverCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(CA,
                BigInteger.valueOf(42), new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000),
                new X500Name("CN=127.0.0.1"), serverKeys.getPublic())
                .addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
                        "http://127.0.0.1:" + responder.getAddress().getPort() + "/"))))
                .build(caSigner));
        // The key entry's chain runs from the server certificate up to the CA; no separate trusted
        // entries are added.
        final Path keyStoreFile = keyStore(dir, serverKeys.getPrivate(), new Certificate[]{serverCert, caCert});

        // a lone node, wired as the start wires it
        final Injector injector = TestNodes.node(dir.resolve("data").toFile(), "broker-cluster", 17861, "127.0.0.1[17861]",
                MqttListener.PORT, "0", MqttListener.TLS_PORT, "0", MqttListener.TLS_KEYSTORE_PATH, keyStoreFile.toString(),
                MqttListener.TLS_KEYSTORE_PASSWORD, "secret");
        // Both listener ports were set to 0, so the system assigns them. The test takes the second
        // entry of getAddresses as the TLS address.
        final MqttListener listener = injector.getInstance(MqttListener.class);
        listener.start();
        final InetSocketAddress tlsAddress = listener.getAddresses().get(1);

        // The OpenSSL provider is needed because the stapled bytes are read from
        // ReferenceCountedOpenSslEngine. enableOcsp requests the status from the server, and only
        // the test CA is trusted.
        final SslContext clientContext = SslContextBuilder.forClient().sslProvider(SslProvider.OPENSSL)
                .enableOcsp(true).trustManager(caCert).build();
        final EventLoopGroup group = new NioEventLoopGroup(1);
        final CompletableFuture<MqttMessage> received = new CompletableFuture<>();
        // A one-element array lets the initializer hand its handler to the test thread after
        // connect.
        final SslHandler[] sslHandler = new SslHandler[1];
        try {
            final Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(final Channel ch) {
                            // The host and port are given to the engine as the peer's.
                            sslHandler[0] = clientContext.newHandler(ch.alloc(), "127.0.0.1", tlsAddress.getPort());
                            // TLS comes first in the pipeline, then the MQTT encoder and decoder,
                            // then a handler that completes the future. Only the first message
                            // counts, because later complete calls do nothing.
                            ch.pipeline().addLast(sslHandler[0], MqttEncoder.INSTANCE, new MqttDecoder(),
                                    new SimpleChannelInboundHandler<MqttMessage>() {
                                        @Override
                                        protected void channelRead0(final ChannelHandlerContext ctx, final MqttMessage msg) {
                                            received.complete(msg);
                                        }
                                    });
                        }
                    })
                    .connect(tlsAddress).sync().channel();
            // await returns false on timeout, and get then rethrows any handshake failure as an
            // exception.
            assertTrue(sslHandler[0].handshakeFuture().await(20, TimeUnit.SECONDS));
            sslHandler[0].handshakeFuture().get();

            // The cast holds only because the client context uses the OpenSSL provider. A null
            // result means the server stapled nothing.
            final byte[] stapled = ((ReferenceCountedOpenSslEngine) sslHandler[0].engine()).getOcspResponse();
            assertNotNull(stapled, "no OCSP response stapled");
            final BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(stapled).getResponseObject();
            // The stapled answer is about the server certificate, serial 42, and exactly one
            // request reached the responder up to this point.
            assertEquals(serverCert.getSerialNumber(), basic.getResponses()[0].getCertID().getSerialNumber());
            assertEquals(1, requests.get());

            // Once the handshake is done, the first MQTT message back on the encrypted channel
            // must be the CONNACK.
            channel.writeAndFlush(MqttMessageBuilders.connect().clientId("tls-client")
                    .protocolVersion(MqttVersion.MQTT_3_1_1).cleanSession(true).build());
            final MqttConnAckMessage connack = (MqttConnAckMessage) received.get(10, TimeUnit.SECONDS);
            assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connack.variableHeader().connectReturnCode());
            channel.close().sync();
        } finally {
            // Everything the test started is stopped even if an assertion failed: client loops,
            // listener and responder.
            group.shutdownGracefully();
            listener.stop();
            responder.stop(0);
        }
    }

    @Test
    void tlsListenerWithTrustStoreGivesTheClientCertificateToTheClientDetail(@TempDir final Path dir) throws Exception {
        final KeyPair caKeys = keyPair();
        final ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        final KeyPair serverKeys = keyPair();
        final KeyPair clientKeys = keyPair();
        // The client certificate has subject CN=client, is signed by the CA, and has basic
        // constraints that do not mark it as a CA.
        final X509Certificate clientCert = certificate("CN=client", clientKeys, caSigner);
        // one store for both: the server's key and, trusted, the CA that signed the client's certificate
        final Path keyStoreFile = keyStore(dir, serverKeys.getPrivate(), new Certificate[]{certificate("CN=127.0.0.1", serverKeys, caSigner)},
                certificate(CA.toString(), caKeys, caSigner));
        // The node listens for plain MQTT on 22111 and for TLS on 22181. The same store file and
        // password serve as keystore and truststore.
        final Injector node = TestNodes.listening(dir.resolve("data").toFile(), "tls-cert", 22761, "127.0.0.1[22761]", 22111,
                MqttListener.TLS_PORT, "22181", MqttListener.TLS_KEYSTORE_PATH, keyStoreFile.toString(),
                MqttListener.TLS_KEYSTORE_PASSWORD, "secret", MqttListener.TLS_TRUSTSTORE_PATH, keyStoreFile.toString(),
                MqttListener.TLS_TRUSTSTORE_PASSWORD, "secret");
        final EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // The client presents its own key and certificate and accepts any server certificate,
            // because this test checks only the client side.
            new TestNodes.MqttClient(group, new InetSocketAddress("127.0.0.1", 22181), "cert-client", MqttVersion.MQTT_3_1_1, true,
                    MqttProperties.NO_PROPERTIES, SslContextBuilder.forClient().keyManager(clientKeys.getPrivate(), clientCert)
                    .trustManager(InsecureTrustManagerFactory.INSTANCE).build());
            // The client detail must hold the client certificate as the same DER bytes that
            // getEncoded returns.
            assertArrayEquals(clientCert.getEncoded(),
                    node.getInstance(ClientQueryApi.class).getClientState("cert-client").getConnectedClient().getCertificate());
        } finally {
            group.shutdownGracefully();
            TestNodes.stop(node);
        }
    }

    @Test
    void unreadableKeystoreLeavesNoListenerOpen(@TempDir final Path dir) throws Exception {
        // The keystore path lies in the temp directory but is never written, so loading it fails.
        final Injector node = TestNodes.node(dir.resolve("data").toFile(), "tls-missing", 17862, "127.0.0.1[17862]",
                MqttListener.PORT, "0", MqttListener.TLS_PORT, "0", MqttListener.TLS_KEYSTORE_PATH, dir.resolve("missing.p12").toString(),
                MqttListener.TLS_KEYSTORE_PASSWORD, "secret");
        try {
            final MqttListener listener = node.getInstance(MqttListener.class);
            // A plain port is configured as well. An empty address list after the failure shows
            // that neither listener stayed bound.
            assertThrows(IllegalStateException.class, listener::start);
            assertTrue(listener.getAddresses().isEmpty(), "still bound: " + listener.getAddresses());
        } finally {
            TestNodes.stop(node);
        }
    }

    /**
     * Writes "server.p12" (password "secret") with the key and its chain, and the trusted certificates.
     */
    private static Path keyStore(final Path dir, final PrivateKey key, final Certificate[] chain, final Certificate... trusted)
            throws Exception {
        // load(null, null) starts an empty PKCS12 store.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The key entry has alias "server", and its key password is the same "secret" as the store
        // password.
        keyStore.setKeyEntry("server", key, "secret".toCharArray(), chain);
        for (int i = 0; i < trusted.length; i++) {
            // Trusted certificates get aliases "trusted-0", "trusted-1" and so on; with no
            // varargs, none are added.
            keyStore.setCertificateEntry("trusted-" + i, trusted[i]);
        }
        // The file name is fixed, so a second call in the same directory overwrites the first
        // file.
        final Path file = dir.resolve("server.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, "secret".toCharArray());
        }
        return file;
    }

    /**
     * The serial comes from System.nanoTime, so certificates made in one test differ. Basic
     * constraints mark a CA only when the subject equals CA.toString(): "CN=Test CA" gives a CA,
     * and "CN=client" does not.
     */
    private static X509Certificate certificate(final String subject, final KeyPair keys, final ContentSigner signer) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), new X500Name(subject),
                keys.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(CA.toString().equals(subject)))
                .build(signer));
    }

    /**
     * Every call generates a new 2048-bit RSA key pair.
     */
    private static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
