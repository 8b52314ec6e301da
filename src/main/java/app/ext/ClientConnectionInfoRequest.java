package app.ext;

import request.Request;

/**
 * Asks the node that holds the client's channel for its connection info.
 */
public class ClientConnectionInfoRequest implements Request {

    private final String clientId;

    public ClientConnectionInfoRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
