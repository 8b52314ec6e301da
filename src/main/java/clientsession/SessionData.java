package clientsession;

import annotations.Nullable;

/**
 * Where a client is connected: whether it is, and the node that holds its connection.
 */
public class SessionData {

    private final boolean connected;
    @Nullable
    private final String nodeId;

    public SessionData(final boolean connected, @Nullable final String nodeId) {
        this.connected = connected;
        this.nodeId = nodeId;
    }

    public boolean isConnected() {
        return connected;
    }

    @Nullable
    public String getNodeId() {
        return nodeId;
    }
}
