package app.ext;

import request.FlowDescriptor;

/**
 * Sets the time to live of a client session on its owner; keyed by client id.
 */
public class ClientSessionSetTtlRequest implements FlowDescriptor {

    private final String clientId;
    private final long ttl;

    public ClientSessionSetTtlRequest(final String clientId, final long ttl) {
        this.clientId = clientId;
        this.ttl = ttl;
    }

    public String getClientId() {
        return clientId;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public String getKey() {
        return clientId;
    }
}
