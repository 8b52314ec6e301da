/*
 * Immutable keyed request that carries a client id, the session's AttributeValue, a timestamp and
 * a VectorClock version, all set at construction.
 */
package app.ext;

import clientsession.AttributeValue;
import clock.VectorClock;
import request.FlowDescriptor;

/**
 * Replicates one client session, with its timestamp and version, to an owner or replica; keyed by client id.
 */
public class ClientSessionReplicationRequest implements FlowDescriptor {

    private final String clientId;
    private final AttributeValue attributeValue;
    private final long timestamp;
    /**
     * The version travels with the value so that the receiving node can compare it with its own
     * copy.
     */
    private final VectorClock version;

    public ClientSessionReplicationRequest(final String clientId, final AttributeValue attributeValue, final long timestamp, final VectorClock version) {
        this.clientId = clientId;
        this.attributeValue = attributeValue;
        this.timestamp = timestamp;
        this.version = version;
    }

    public String getClientId() {
        return clientId;
    }

    public AttributeValue getAttributeValue() {
        return attributeValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public VectorClock getVersion() {
        return version;
    }

    /**
     * Keying by client id places this request on the same owner and replicas as
     * ClientSessionGetRequest and ClientDisconnectedRequest for the same client.
     */
    @Override
    public String getKey() {
        return clientId;
    }
}
