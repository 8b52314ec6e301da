package app.ext;

import request.Request;

/**
 * Asks for the subscriptions of a locally stored client session.
 */
public class OnlineClientInfoRequest implements Request {

    private final String sessionId;

    public OnlineClientInfoRequest(final String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
