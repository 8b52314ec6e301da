package app.client;

import annotations.Nullable;

/**
 * Whether a client is connected to the node that answered, and its connection there.
 */
public class ClientSessionState {

    private boolean connected;
    @Nullable
    private ConnectedClient connectedClient;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    @Nullable
    public ConnectedClient getConnectedClient() {
        return connectedClient;
    }

    public void setConnectedClient(@Nullable final ConnectedClient connectedClient) {
        this.connectedClient = connectedClient;
    }
}
