package app.ext;

import request.Request;

/**
 * Asks whether one client is connected according to the receiving node's session store.
 */
public class CheckClientConnectedRequest implements Request {

    private final String clientId;

    public CheckClientConnectedRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
