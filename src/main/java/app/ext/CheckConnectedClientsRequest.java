package app.ext;

import java.util.Set;
import request.Request;

/**
 * Asks which of the given client ids the receiving node's session store holds as connected.
 */
public class CheckConnectedClientsRequest implements Request {

    private final Set<String> clientIds;

    public CheckConnectedClientsRequest(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }
}
