package app.ext;

import clock.VectorClock;
import request.FlowDescriptor;

/**
 * Reads a client's session at a version from an owner or replica; keyed by client id.
 */
public class ClientSessionGetRequest implements FlowDescriptor {

    private final String clientId;
    private final VectorClock version;

    public ClientSessionGetRequest(final String clientId, final VectorClock version) {
        this.clientId = clientId;
        this.version = version;
    }

    public String getClientId() {
        return clientId;
    }

    public VectorClock getVersion() {
        return version;
    }

    @Override
    public String getKey() {
        return clientId;
    }
}
