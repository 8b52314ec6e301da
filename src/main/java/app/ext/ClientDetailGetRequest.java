package app.ext;

import request.Request;

/**
 * Asks the node that holds the client's active channel for the client's connection details.
 */
public class ClientDetailGetRequest implements Request {

    private final String clientId;

    public ClientDetailGetRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
