package app.model;

import request.Request;

import java.util.HashSet;
import java.util.Set;

/**
 * A batch of subscription replication requests, handed to another node in one request.
 */
public class SessionSubscriptionRequest implements Request {

    private final HashSet<ClientSessionSubscriptionReplicationRequest> requests;

    public SessionSubscriptionRequest(final Set<ClientSessionSubscriptionReplicationRequest> requests) {
        this.requests = new HashSet<>(requests);
    }

    @Override
    public String getType() {
        return "SessionSubscriptionRequest";
    }

    public Set<ClientSessionSubscriptionReplicationRequest> getRequests() {
        return requests;
    }
}
