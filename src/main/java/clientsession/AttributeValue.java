package clientsession;

import annotations.Nullable;

/**
 * A client's stored session: whether it is connected, the node it is (or was last) connected to,
 * its session expiry interval and, while known, the CONNECT details ({@link SessionInfo}).
 * <p>
 * The callers read the same fields under several names; each group of getters below returns one
 * field.
 */
public class AttributeValue {

    private final boolean connected;
    private final String nodeId;
    private final long sessionExpiry;
    private final @Nullable SessionInfo sessionInfo;
    private final long timestamp;

    public AttributeValue(final boolean connected, final String nodeId, final long sessionExpiry) {
        this(connected, nodeId, sessionExpiry, null);
    }

    public AttributeValue(final boolean connected,
                          final String nodeId,
                          final long sessionExpiry,
                          final @Nullable SessionInfo sessionInfo) {
        this.connected = connected;
        this.nodeId = nodeId;
        this.sessionExpiry = sessionExpiry;
        this.sessionInfo = sessionInfo;
        this.timestamp = System.currentTimeMillis();
    }

    /* connected */
    public boolean isConnected() {
        return connected;
    }

    public boolean isActive() {
        return connected;
    }

    public boolean isEnterprise() {
        return connected;
    }

    /* the node the session lives on */
    public String getNodeId() {
        return nodeId;
    }

    public String getName() {
        return nodeId;
    }

    public String getClientId() {
        return nodeId;
    }

    /* session expiry interval */
    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiry;
    }

    public long getSingleQuotaValue() {
        return sessionExpiry;
    }

    /* CONNECT details, null when not known */
    public @Nullable SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * When this value was made (on this node).
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The session keeps no address of the client.
     */
    public @Nullable String getIpAddress() {
        return null;
    }

    @Override
    public String toString() {
        return "AttributeValue{connected=" + connected + ", nodeId=" + nodeId + ", sessionExpiry=" + sessionExpiry + '}';
    }
}
