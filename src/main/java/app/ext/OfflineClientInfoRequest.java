package app.ext;

import request.Request;

/**
 * Asks for the subscriptions of an offline client session.
 */
public class OfflineClientInfoRequest implements Request {

    private final String sessionId;

    public OfflineClientInfoRequest(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
