package app.ext;

import request.Request;

/**
 * Asks the owner of a client's session for the client's stored state.
 */
public class ClientStateQuery implements Request {

    private final String clientId;

    public ClientStateQuery(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
