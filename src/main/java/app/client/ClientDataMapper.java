/*
 * Builds the client views returned by the query service. createPersistentClient merges a stored
 * attribute value with queue counts, a last-seen timestamp and retained subscriptions, all looked
 * up with the client's storage bucket. createConnectedClient reads a Netty channel's attributes
 * plus its listener, throttle and node settings. Both return null when their source is absent: no
 * attribute value, or no registered channel. Several optional attributes fall back to zero, false
 * or configured defaults instead of being required.
 */
package app.client;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.SubscriptionStore;
import app.clientqueue.EntryStore;
import app.config.ClientInfo;
import app.config.ConfigReader;
import app.config.ThrottleConfig;

import util.AttributeKeys;
import attributes.UsernameResolver;

import buckets.BucketRouter;

import clientsession.AttributeValue;
import clientsession.SessionInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import registry.ChannelRegistry;

import io.netty.channel.Channel;
import io.netty.util.Attribute;

import java.net.InetSocketAddress;
import java.security.cert.CertificateEncodingException;

import javax.inject.Inject;

import listener.ListenerConfig;
import listener.SubscriptionProvider;
import listener.WebsocketListenerConfig;

import persistence.api.SessionStore;

import proxy.HaProxyTlv;

import security.CertificateHolder;

import subscription.Subscription;

@LazySingleton
public class ClientDataMapper {

    @NotNull
    private final ChannelRegistry channelRegistry;
    @NotNull
    private final ThrottleConfig throttleConfig;
    @NotNull
    private final ConfigReader configuration;
    @NotNull
    private final ClientInfo clientInfo;
    @NotNull
    private final SubscriptionStore subscriptionStore;
    @NotNull
    private final EntryStore queueCounts;
    @NotNull
    private final SessionStore lastSeenStore;
    /**
     * Number of persistence buckets, read once from configuration at construction; BucketRouter
     * combines it with the client id to pick the bucket passed to both the queue-count and
     * last-seen stores.
     */
    private final int bucketCount;

    @Inject
    public ClientDataMapper(@NotNull final ChannelRegistry channelRegistry,
                            @NotNull ThrottleConfig throttleConfig,
                            @NotNull ConfigReader configuration,
                            @NotNull ClientInfo clientInfo,
                            @NotNull SubscriptionStore subscriptionStore,
                            @NotNull EntryStore queueCounts,
                            @NotNull SessionStore lastSeenStore) {
        this.channelRegistry = channelRegistry;
        this.throttleConfig = throttleConfig;
        this.configuration = configuration;
        this.clientInfo = clientInfo;
        this.subscriptionStore = subscriptionStore;
        this.queueCounts = queueCounts;
        this.lastSeenStore = lastSeenStore;
        this.bucketCount = configuration.getInt("persistence.bucket.count");
    }

    /**
     * Returns null for a missing attribute value so callers can treat the client as unknown;
     * otherwise every field is filled, with session-derived fields left at false, null or zero
     * when the attribute value carries no SessionInfo.
     */
    @Nullable
    ClientDetails createPersistentClient(@NotNull  String clientId,
                                         @Nullable AttributeValue attributeValue) {
        if (attributeValue == null) {
            return null;
        }

        // One bucket is computed and reused for the queue counts and the last-seen read, so both
        // lookups address the same bucket for this client.
        int bucket = BucketRouter.bucketFor(clientId, bucketCount);

        // --- aggregated info ---
        Integer queued = queueCounts.countEntries(clientId, false, bucket);
        Integer inFlight = queueCounts.countFailed(clientId, false, bucket);

        // --- last seen ---
        Long lastSeen = lastSeenStore.getTimestampAt(clientId, bucket);

        boolean connected = attributeValue.isConnected();
        String ipAddress = attributeValue.getIpAddress();
        final long expiry = 0;
        // A client with no stored timestamp is reported as seen at the current time.
        long lastSeenTimestamp = lastSeen != null ? lastSeen : System.currentTimeMillis();
        long sessionExpiry = attributeValue.getSessionExpiry();
        ImmutableSet<Subscription> subscriptions = subscriptionStore.readRetained(clientId).getElements();
        // Pending messages exclude those counted as failed: for example 10 entries with 3 failed
        // gives 7.
        long queuedMessages = queued - inFlight;

        boolean cleanStart = false;
        String username = null;
        int willQos = 0;
        boolean retainedWill = false;
        boolean hasSession = false;
        byte[] password = null;

        // hasSession is set only here, so it is true exactly when SessionInfo is present;
        // username, will QoS, clean start and password all come from that same object.
        SessionInfo info = attributeValue.getSessionInfo();
        if(info != null){
            hasSession = true;
            username = info.getUsername();
            willQos = info.getWill().getQos();
            cleanStart = info.isCleanStart();
            password = info.getPassword();
        }

        return new ClientDetails(   connected,
                clientId,
                ipAddress,
                expiry,
                lastSeenTimestamp,
                sessionExpiry,
                queuedMessages,
                subscriptions,
                username,
                willQos,
                cleanStart,
                password,
                hasSession);
    }

    /**
     * Returns null when the channel registry has no channel for the id; every other value is read
     * from that channel's attributes, its listener configuration, or the shared ClientInfo and
     * throttle settings.
     */
    @Nullable
    ConnectedClient createConnectedClient(@NotNull String clientId) {
        Channel channel = channelRegistry.getChannel(clientId);
        if(channel == null){
            return null;
        }

        // Clean start, transport type, keep-alive and listener config are unboxed or dereferenced
        // directly, so a registered channel is expected to carry all of them.
        boolean cleanSession = channel.attr(AttributeKeys.CLEAN_START).get();
        String username = UsernameResolver.resolve(channel).orNull();
        String id = channel.attr(AttributeKeys.CLIENT_ID).get();
        byte[] password = channel.attr(AttributeKeys.PASSWORD).get();
        boolean hasPassword = password != null;
        String transport = channel.attr(AttributeKeys.TRANSPORT_TYPE).get().name();
        int keepAlive = channel.attr(AttributeKeys.KEEP_ALIVE).get();

        ListenerConfig listener = channel.attr(AttributeKeys.LISTENER_CONFIG).get();
        int port = listener.getPort();
        String host = listener.getHost();
        String scheme = listener.getScheme();
        String listenerProtocol = listener.getProtocol();

        // Defaults to false when PROXY_ENABLED is unset. This flag alone decides whether proxy TLVs
        // are copied below.
        Boolean proxyProtocol = false;
        Attribute<Boolean> opt = channel.attr(AttributeKeys.PROXY_ENABLED);
        if(opt.get() != null){
            proxyProtocol = opt.get();
        }
        String userAgent = channel.attr(AttributeKeys.USER_AGENT).get();
        ImmutableList<HaProxyTlv> userProperties = getUserProperties(proxyProtocol, channel);

        // An unset receive maximum is reported as 0; the topic alias maximum below follows the
        // same rule.
        int receiveMax = 0;
        Integer encSize = channel.attr(AttributeKeys.RECEIVE_MAXIMUM).get();
        if(encSize != null){
            receiveMax = encSize;
        }

        String authMethod = channel.attr(AttributeKeys.AUTH_METHOD).get();
        int topicAliasMaximum = 0;
        Integer topicAliasMax = channel.attr(AttributeKeys.TOPIC_ALIAS_MAXIMUM).get();
        if(topicAliasMax != null){
            topicAliasMaximum = topicAliasMax;
        }

        byte[] cert = getCertificateBytes(channel);

        // Received packets always report 0 in this view; the connection start time and node id
        // come from ClientInfo rather than from the channel.
        final long receivedPackets = 0;
        final long connectedSince = clientInfo.getTimestamp();
        final String nodeId = clientInfo.getNodeId().toString();
        final String connectionId = channel.attr(AttributeKeys.CONNECTION_ID).get();
        final String listenerName = channel.attr(AttributeKeys.LISTENER_NAME).get();
        // The client's own address: the PROXY header's source when the connection came through a proxy.
        final String proxySource = channel.attr(AttributeKeys.PROXY_SOURCE_ADDRESS).get();
        final String ipAddress = proxySource != null ? proxySource
                : ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();

        // Listeners configured either as WebsocketListenerConfig or as SubscriptionProvider are
        // both reported as websocket connections.
        boolean isWebsocket = ((listener instanceof WebsocketListenerConfig) || (listener instanceof SubscriptionProvider));

        // Each bandwidth limit prefers the per-channel attribute and otherwise uses its own
        // default source: the read limit from ThrottleConfig, the write limit from the
        // "outgoing.bandwidth-throttling.default" setting, and the channel limit from ClientInfo.
        Long readLimit = channel.attr(AttributeKeys.READ_LIMIT).get();
        Long writeLimit = channel.attr(AttributeKeys.WRITE_LIMIT).get();
        Long channelLimit = channel.attr(AttributeKeys.CHANNEL_LIMIT).get();
        long readLim = readLimit == null ? throttleConfig.getReadLimit() : readLimit;
        long writeLim = (writeLimit == null) ? configuration.getLong("outgoing.bandwidth-throttling.default") : writeLimit;
        long byteLim = (channelLimit == null) ? clientInfo.getDefaultLimit() : channelLimit;

        return new ConnectedClient( cleanSession,
                username,
                id,
                hasPassword,
                password,
                transport,
                keepAlive,
                port,
                host,
                scheme,
                listenerProtocol,
                userAgent,
                receiveMax,
                authMethod,
                topicAliasMaximum,
                userProperties,
                proxyProtocol,
                readLim,
                writeLim,
                byteLim,
                receivedPackets,
                connectedSince,
                nodeId,
                listenerName,
                connectionId,
                cert,
                isWebsocket,
                ipAddress,
                channel.attr(AttributeKeys.PROTOCOL_VERSION).get());
    }

    /**
     * Yields the certificate's encoded form, or null when the holder or its certificate is absent
     * or cannot be encoded; the caught NullPointerException covers the absent cases.
     */
    @Nullable
    private byte[] getCertificateBytes(@NotNull Channel channel) {

        byte[] cert;

        CertificateHolder holder = channel.attr(AttributeKeys.CERTIFICATE).get();

        try {
            cert = holder.getCertificate().getEncoded();
        } catch (CertificateEncodingException | NullPointerException e) {
            cert = null;
        }

        return cert;
    }

    /**
     * Returns an empty list unless the proxy flag is true; otherwise copies each TLV stored under
     * PROXY_TLVS in iteration order.
     */
    @NotNull
    private ImmutableList<HaProxyTlv> getUserProperties(boolean proxyProtocol,
                                                        @NotNull Channel channel) {
        ImmutableList.Builder builder = ImmutableList.builder();
        if (proxyProtocol == Boolean.TRUE) {
            for (HaProxyTlv entry : channel.attr(AttributeKeys.PROXY_TLVS).get()) {
                builder.add(entry);
            }
        }
        return builder.build();
    }
}
