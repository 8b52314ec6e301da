package app.model;

import request.FlowDescriptor;

/**
 * Asks the owner of a client's subscriptions for all of them.
 */
public class ClientSessionSubscriptionsRequest implements FlowDescriptor {

    private final String clientId;

    public ClientSessionSubscriptionsRequest(final String clientId) {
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
