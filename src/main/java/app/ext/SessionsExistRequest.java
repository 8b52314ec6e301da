package app.ext;

import java.util.Set;
import request.Request;

/**
 * Asks which of the given client ids have a session in the receiving node's store.
 */
public class SessionsExistRequest implements Request {

    private final Set<String> clientIds;

    public SessionsExistRequest(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }
}
