/*
 * Holds one connected client's connection and CONNECT attributes as a value object. Every field is
 * final and is set once by the single constructor, and each getter returns its field unchanged.
 * Nothing here reads a channel or checks the values, so whatever the caller passes, null included,
 * is what later readers get. The two byte arrays are kept and returned as the same references, so
 * a change made through either getter shows up for every holder of this object.
 */
package app.client;

import com.google.common.collect.ImmutableList;
import protocol.ProtocolVersion;
import proxy.HaProxyTlv;

/**
 * A client connected to this node, as read from the attributes of its channel.
 */
public class ConnectedClient {

    private final boolean cleanSession;
    private final String username;
    private final String clientId;
    /**
     * Set independently of password: nothing in this class derives either one from the other.
     */
    private final boolean hasPassword;
    private final byte[] password;
    private final String transport;
    private final int keepAlive;
    private final int port;
    private final String host;
    private final String scheme;
    private final String listenerProtocol;
    private final String userAgent;
    private final int receiveMaximum;
    private final String authMethod;
    private final int topicAliasMaximum;
    /**
     * An ImmutableList, so the TLVs cannot be altered through the getter. Whether the list is
     * empty or null when no PROXY header was used depends only on the caller.
     */
    private final ImmutableList<HaProxyTlv> proxyTlvs;
    private final boolean proxyProtocol;
    private final long readLimit;
    private final long writeLimit;
    private final long byteLimit;
    private final long receivedPackets;
    private final long connectedSince;
    private final String nodeId;
    private final String listenerName;
    private final String connectionId;
    private final byte[] certificate;
    private final boolean websocket;
    private final String ipAddress;
    /**
     * The only field typed by the protocol enum; the others carry text, numbers and flags exactly
     * as the caller passed them.
     */
    private final ProtocolVersion mqttVersion;

    /**
     * Takes all 29 values by position and assigns each one to the field of the same name. Many
     * neighbouring parameters share a type (readLimit, writeLimit, byteLimit, receivedPackets and
     * connectedSince are all long, and keepAlive and port are both int), so a call with two of
     * them swapped still compiles. Check the argument order against this list when adding or
     * moving a field.
     */
    public ConnectedClient(final boolean cleanSession,
            final String username,
            final String clientId,
            final boolean hasPassword,
            final byte[] password,
            final String transport,
            final int keepAlive,
            final int port,
            final String host,
            final String scheme,
            final String listenerProtocol,
            final String userAgent,
            final int receiveMaximum,
            final String authMethod,
            final int topicAliasMaximum,
            final ImmutableList<HaProxyTlv> proxyTlvs,
            final boolean proxyProtocol,
            final long readLimit,
            final long writeLimit,
            final long byteLimit,
            final long receivedPackets,
            final long connectedSince,
            final String nodeId,
            final String listenerName,
            final String connectionId,
            final byte[] certificate,
            final boolean websocket,
            final String ipAddress,
            final ProtocolVersion mqttVersion) {
        this.cleanSession = cleanSession;
        this.username = username;
        this.clientId = clientId;
        this.hasPassword = hasPassword;
        this.password = password;
        this.transport = transport;
        this.keepAlive = keepAlive;
        this.port = port;
        this.host = host;
        this.scheme = scheme;
        this.listenerProtocol = listenerProtocol;
        this.userAgent = userAgent;
        this.receiveMaximum = receiveMaximum;
        this.authMethod = authMethod;
        this.topicAliasMaximum = topicAliasMaximum;
        this.proxyTlvs = proxyTlvs;
        this.proxyProtocol = proxyProtocol;
        this.readLimit = readLimit;
        this.writeLimit = writeLimit;
        this.byteLimit = byteLimit;
        this.receivedPackets = receivedPackets;
        this.connectedSince = connectedSince;
        this.nodeId = nodeId;
        this.listenerName = listenerName;
        this.connectionId = connectionId;
        this.certificate = certificate;
        this.websocket = websocket;
        this.ipAddress = ipAddress;
        this.mqttVersion = mqttVersion;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public String getUsername() {
        return username;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes what every later
     * caller sees.
     */
    public byte[] getPassword() {
        return password;
    }

    public String getTransport() {
        return transport;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getScheme() {
        return scheme;
    }

    public String getListenerProtocol() {
        return listenerProtocol;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getReceiveMaximum() {
        return receiveMaximum;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public int getTopicAliasMaximum() {
        return topicAliasMaximum;
    }

    public ImmutableList<HaProxyTlv> getProxyTlvs() {
        return proxyTlvs;
    }

    public boolean isProxyProtocol() {
        return proxyProtocol;
    }

    public long getReadLimit() {
        return readLimit;
    }

    public long getWriteLimit() {
        return writeLimit;
    }

    public long getByteLimit() {
        return byteLimit;
    }

    public long getReceivedPackets() {
        return receivedPackets;
    }

    public long getConnectedSince() {
        return connectedSince;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getListenerName() {
        return listenerName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * The same reference the constructor received, as with getPassword.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    public boolean isWebsocket() {
        return websocket;
    }

    /**
     * The client's own address: the PROXY header's source address when the connection came through a proxy.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * The MQTT version of the client's CONNECT.
     */
    public ProtocolVersion getMqttVersion() {
        return mqttVersion;
    }
}
