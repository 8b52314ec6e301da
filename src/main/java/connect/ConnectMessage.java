/*
 * Carries the fields of one MQTT CONNECT. The constructor sets them once and the getters hand them
 * back with no checks or conversion. Username and password may be null, since a CONNECT may leave
 * them out.
 */
package connect;

import annotations.NotNull;
import annotations.Nullable;
import packets.Packet;

/**
 * An MQTT CONNECT as the listener read it.
 */
public class ConnectMessage implements Packet {

    private final @NotNull String clientId;
    private final int protocolVersion;
    private final boolean cleanStart;
    private final int keepAlive;
    private final @Nullable String username;
    /**
     * The caller's array is stored as passed, so the field and the caller share one array.
     */
    private final @Nullable byte[] password;
    /**
     * Held as a long, so any interval of MQTT's four-byte unsigned range fits without turning
     * negative.
     */
    private final long sessionExpiryInterval;
    /**
     * Receive maximum and topic alias maximum are MQTT 5 CONNECT properties, stored here as they
     * were given to the constructor.
     */
    private final int receiveMaximum;
    private final int topicAliasMaximum;

    public ConnectMessage(final @NotNull String clientId,
                          final int protocolVersion,
                          final boolean cleanStart,
                          final int keepAlive,
                          final @Nullable String username,
                          final @Nullable byte[] password,
                          final long sessionExpiryInterval,
                          final int receiveMaximum,
                          final int topicAliasMaximum) {
        this.clientId = clientId;
        this.protocolVersion = protocolVersion;
        this.cleanStart = cleanStart;
        this.keepAlive = keepAlive;
        this.username = username;
        this.password = password;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.receiveMaximum = receiveMaximum;
        this.topicAliasMaximum = topicAliasMaximum;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    /**
     * @return the protocol level of the CONNECT: 3 (3.1), 4 (3.1.1) or 5
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public @Nullable String getUsername() {
        return username;
    }

    /**
     * Returns the stored array itself, the same one the constructor received.
     */
    public @Nullable byte[] getPassword() {
        return password;
    }

    /**
     * @return the session expiry interval in seconds (0: the session ends with the connection)
     */
    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public int getReceiveMaximum() {
        return receiveMaximum;
    }

    public int getTopicAliasMaximum() {
        return topicAliasMaximum;
    }
}
