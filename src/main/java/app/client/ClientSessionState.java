package app.client;

import annotations.Nullable3;

/**
 * Whether a client is connected to the node that answered, and its connection there.
 */
public class ClientSessionState {

    private boolean connected;
    @Nullable3
    private ConnectedClient connectedClient;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    @Nullable3
    public ConnectedClient getConnectedClient() {
        return connectedClient;
    }

    public void setConnectedClient(@Nullable3 final ConnectedClient connectedClient) {
        this.connectedClient = connectedClient;
    }
}
