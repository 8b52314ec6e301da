/*
 * Immutable request payload holding a client id and a session id, both set once at construction
 * and read back through getters.
 */
package app.ext;

import request.Request;

/**
 * Asks for a client session that the sender misses.
 */
public class SessionReceiverRequest implements Request {

    private final String clientId;
    private final String sessionId;

    /**
     * Both ids are stored exactly as given, unchecked, so a null reaches the getters unchanged.
     */
    public SessionReceiverRequest(final String clientId, final String sessionId) {
        this.clientId = clientId;
        this.sessionId = sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
