/*
 * Carries one client session to another node: client id, session value and the timestamp passed to
 * the base request constructor.
 */
package app.sync.model;

import clientsession.AttributeValue;
import request.BaseRequest;

/**
 * Sends a client session, as stored on the sender, to another node.
 */
public class ClientSessionSyncRequest extends BaseRequest {

    private final String clientId;
    private final AttributeValue session;

    public ClientSessionSyncRequest(final long timestamp, final String clientId, final AttributeValue session) {
        // The timestamp is handed to the base request, which holds it; this class keeps only the
        // id and session.
        super(timestamp);
        this.clientId = clientId;
        this.session = session;
    }

    public String getClientId() {
        return clientId;
    }

    public AttributeValue getSession() {
        return session;
    }

    /**
     * Routes the request by client id, so all syncs for one client share one key.
     */
    @Override
    public String key() {
        return clientId;
    }
}
