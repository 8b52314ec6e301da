package app.ext;

import java.util.Set;

/**
 * The answer to a {@link CheckConnectedClientsRequest}: the requested client ids that are connected.
 */
public class CheckConnectedClientsResponse {

    private final Set<String> clientIds;

    public CheckConnectedClientsResponse(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }
}
