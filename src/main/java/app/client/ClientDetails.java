package app.client;

import com.google.common.collect.ImmutableSet;

import subscription.Subscription;

/**
 * A client's stored session as the control center shows it: connection state, last seen, expiry, queued messages, subscriptions and the data of its CONNECT.
 */
public class ClientDetails {

    private final boolean connected;
    private final String clientId;
    private final String ipAddress;
    private final long expiry;
    private final long lastSeen;
    private final long sessionExpiry;
    private final long queuedMessages;
    private final ImmutableSet<Subscription> subscriptions;
    private final String username;
    private final int willQos;
    private final boolean cleanStart;
    private final byte[] password;
    private final boolean hasSession;

    public ClientDetails(final boolean connected,
            final String clientId,
            final String ipAddress,
            final long expiry,
            final long lastSeen,
            final long sessionExpiry,
            final long queuedMessages,
            final ImmutableSet<Subscription> subscriptions,
            final String username,
            final int willQos,
            final boolean cleanStart,
            final byte[] password,
            final boolean hasSession) {
        this.connected = connected;
        this.clientId = clientId;
        this.ipAddress = ipAddress;
        this.expiry = expiry;
        this.lastSeen = lastSeen;
        this.sessionExpiry = sessionExpiry;
        this.queuedMessages = queuedMessages;
        this.subscriptions = subscriptions;
        this.username = username;
        this.willQos = willQos;
        this.cleanStart = cleanStart;
        this.password = password;
        this.hasSession = hasSession;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getClientId() {
        return clientId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getExpiry() {
        return expiry;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public long getQueuedMessages() {
        return queuedMessages;
    }

    public ImmutableSet<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public String getUsername() {
        return username;
    }

    public int getWillQos() {
        return willQos;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public byte[] getPassword() {
        return password;
    }

    public boolean isHasSession() {
        return hasSession;
    }

    /**
     * 1 when the client has a session that outlives its connection (expiry above 0), else 0; the
     * detail view offers Remove Session and keeps the session on Disconnect Client by it.
     */
    public long getSessionCount() {
        return sessionExpiry > 0 ? 1 : 0;
    }

    /**
     * Whether the client has a session with CONNECT data.
     */
    public boolean getSessions() {
        return hasSession;
    }
}
