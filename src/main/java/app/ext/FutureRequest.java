package app.ext;

import request.FlowDescriptor;

/**
 * A session-store operation for one client that the owner of the client's session carries out and
 * answers once it is done; keyed by client id.
 */
public class FutureRequest implements FlowDescriptor {

    private final String clientId;

    public FutureRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String getKey() {
        return clientId;
    }
}
