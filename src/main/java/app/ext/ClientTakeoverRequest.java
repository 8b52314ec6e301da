package app.ext;

import request.Request;

/**
 * Tells the node holding a client's channel that the same client id connected elsewhere.
 */
public class ClientTakeoverRequest implements Request {

    private final String clientId;
    private final long sessionExpiryInterval;

    public ClientTakeoverRequest(final String clientId, final long sessionExpiryInterval) {
        this.clientId = clientId;
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public String getClientId() {
        return clientId;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }
}
