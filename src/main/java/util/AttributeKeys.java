/*
 * Defines typed netty AttributeKey constants, grouped by concern, under which per-connection data
 * is stored on and read from a client channel. AttributeKey.valueOf returns one shared instance
 * per name, so any code calling valueOf with the same string gets the same key. The names here are
 * all distinct, and a key's type argument is not checked against its name. Reading an attribute
 * that was never set gives null.
 */
package util;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.auth.parameter.OverloadProtectionThrottlingLevel;

import io.netty.util.AttributeKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import listener.ListenerConfig;

import protocol.ProtocolVersion;

import proxy.HaProxyTlv;

import security.CertificateHolder;

/**
 * The attributes the node keeps on a client's netty channel.
 */
public final class AttributeKeys {

    /**
     * Private, so the class only holds constants.
     */
    private AttributeKeys() {
    }

    /* connection */
    public static final AttributeKey<ListenerConfig> LISTENER_CONFIG = AttributeKey.valueOf("Listener.Config");
    public static final AttributeKey<String> LISTENER_NAME = AttributeKey.valueOf("Listener.Name");
    public static final AttributeKey<String> CONNECTION_ID = AttributeKey.valueOf("Connection.Id");
    public static final AttributeKey<TransportType> TRANSPORT_TYPE = AttributeKey.valueOf("Transport.Type");
    public static final AttributeKey<Boolean> TLS_ENABLED = AttributeKey.valueOf("Tls.Enabled");
    /**
     * These boxed flags read as null until set, so callers must treat an unset flag separately
     * from false.
     */
    public static final AttributeKey<Boolean> connected = AttributeKey.valueOf("Connected");

    /* CONNECT */
    public static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("Client.Id");
    public static final AttributeKey<Boolean> CLEAN_START = AttributeKey.valueOf("Clean.Start");
    /**
     * The password is kept as raw bytes rather than a String.
     */
    public static final AttributeKey<byte[]> PASSWORD = AttributeKey.valueOf("Password");
    public static final AttributeKey<Integer> KEEP_ALIVE = AttributeKey.valueOf("Keep.Alive");
    public static final AttributeKey<String> USER_AGENT = AttributeKey.valueOf("User.Agent");
    public static final AttributeKey<Integer> RECEIVE_MAXIMUM = AttributeKey.valueOf("Receive.Maximum");
    public static final AttributeKey<Integer> TOPIC_ALIAS_MAXIMUM = AttributeKey.valueOf("Topic.Alias.Maximum");
    public static final AttributeKey<String> AUTH_METHOD = AttributeKey.valueOf("Auth.Method");
    public static final AttributeKey<ProtocolVersion> PROTOCOL_VERSION = AttributeKey.valueOf("Protocol.Version");
    public static final AttributeKey<CertificateHolder> CERTIFICATE = AttributeKey.valueOf("Certificate");
    /**
     * A Long, unlike the Integer connect values above, so the interval is not limited to the int
     * range.
     */
    public static final AttributeKey<Long> SESSION_EXPIRY_INTERVAL = AttributeKey.valueOf("Session.Expiry.Interval");

    /* disconnect and takeover */
    public static final AttributeKey<Boolean> TAKEN_OVER = AttributeKey.valueOf("Taken.Over");
    public static final AttributeKey<Boolean> SEND_WILL = AttributeKey.valueOf("Send.Will");
    /**
     * A SettableFuture lets one party complete the disconnect while others attach callbacks to the
     * same instance.
     */
    public static final AttributeKey<SettableFuture<Void>> DISCONNECT_FUTURE = AttributeKey.valueOf("Disconnect.Future");

    /* delivery */
    public static final AttributeKey<AtomicInteger> PENDING_COUNT = AttributeKey.valueOf("Pending.Count");
    public static final AttributeKey<AtomicInteger> IN_FLIGHT_MESSAGES = AttributeKey.valueOf("In.Flight.Messages");
    /**
     * A plain Integer, by contrast, changes only when a new value is set on the attribute.
     */
    public static final AttributeKey<Integer> BUFFERED_MESSAGES = AttributeKey.valueOf("Buffered.Messages");
    /**
     * The map is stored as given, so the map's own thread-safety governs concurrent changes.
     */
    public static final AttributeKey<Map<String, Long>> SHARED_SUBSCRIPTIONS = AttributeKey.valueOf("Shared.Subscriptions");

    /* throttling */
    public static final AttributeKey<OverloadProtectionThrottlingLevel> OVERLOAD_THROTTLING_LEVEL = AttributeKey.valueOf("Overload.Throttling.Level");
    /**
     * The limits are Long values; null means no value has been set for this channel.
     */
    public static final AttributeKey<Long> READ_LIMIT = AttributeKey.valueOf("Read.Limit");
    public static final AttributeKey<Long> WRITE_LIMIT = AttributeKey.valueOf("Write.Limit");
    public static final AttributeKey<Long> CHANNEL_LIMIT = AttributeKey.valueOf("Channel.Limit");

    /* PROXY protocol */
    public static final AttributeKey<Boolean> PROXY_ENABLED = AttributeKey.valueOf("Proxy.Enabled");
    public static final AttributeKey<String> PROXY_SOURCE_ADDRESS = AttributeKey.valueOf("Proxy.Source.Address");
    public static final AttributeKey<Integer> PROXY_SOURCE_PORT = AttributeKey.valueOf("Proxy.Source.Port");
    public static final AttributeKey<String> PROXY_DESTINATION_ADDRESS = AttributeKey.valueOf("Proxy.Destination.Address");
    public static final AttributeKey<Integer> PROXY_DESTINATION_PORT = AttributeKey.valueOf("Proxy.Destination.Port");
    public static final AttributeKey<String> PROXY_PROTOCOL = AttributeKey.valueOf("Proxy.Protocol");
    /**
     * Holds the TLV list as a whole; readers get whatever list instance was set.
     */
    public static final AttributeKey<List<HaProxyTlv>> PROXY_TLVS = AttributeKey.valueOf("Proxy.Tlvs");
}
