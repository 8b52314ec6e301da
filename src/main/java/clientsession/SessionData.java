package clientsession;

import annotations.Nullable3;

/**
 * Where a client is connected: whether it is, and the node that holds its connection.
 */
public class SessionData {

    private final boolean connected;
    @Nullable3
    private final String nodeId;

    public SessionData(final boolean connected, @Nullable3 final String nodeId) {
        this.connected = connected;
        this.nodeId = nodeId;
    }

    public boolean isConnected() {
        return connected;
    }

    @Nullable3
    public String getNodeId() {
        return nodeId;
    }
}
