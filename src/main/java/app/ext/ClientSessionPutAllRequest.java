/*
 * ClusterMessage wrapping an ImmutableSet of ClientSessionReplicationRequest objects. Because it
 * is a Guava ImmutableSet, it cannot be changed after construction and holds no duplicate entries
 * under equals.
 */
package app.ext;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

public class ClientSessionPutAllRequest implements ClusterMessage {

    private final ImmutableSet<ClientSessionReplicationRequest> sessions;

    public ClientSessionPutAllRequest(final ImmutableSet<ClientSessionReplicationRequest> sessions) {
        this.sessions = sessions;
    }

    @Override
    public String getRequestName() {
        return "ClientSessionPutAllRequest";
    }

    public ImmutableSet<ClientSessionReplicationRequest> getSessions() {
        return sessions;
    }
}
