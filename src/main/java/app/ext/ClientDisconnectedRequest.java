/*
 * Immutable keyed request that carries a client id, session id, timestamp and session expiry
 * interval, all set at construction.
 */
package app.ext;

import request.FlowDescriptor;

/**
 * Tells the owner of a client's session that the client disconnected; keyed by client id.
 */
public class ClientDisconnectedRequest implements FlowDescriptor {

    private final String clientId;
    private final String sessionId;
    private final long timestamp;
    private final long sessionExpiryInterval;

    public ClientDisconnectedRequest(final String clientId, final String sessionId, final long timestamp, final long sessionExpiryInterval) {
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    /**
     * The client id is the routing key, so all requests about one client reach the same owner. For
     * example, client "c1" is routed by "c1" whatever its session id is.
     */
    @Override
    public String getKey() {
        return clientId;
    }
}
