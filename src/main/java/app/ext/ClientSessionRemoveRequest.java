package app.ext;

import request.FlowDescriptor;

/**
 * Asks the owner of a client session to remove it.
 */
public class ClientSessionRemoveRequest implements FlowDescriptor {

    private final String clientId;

    public ClientSessionRemoveRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String key() {
        return clientId;
    }
}
