package app.client;

import annotations.Nullable;

/**
 * What the control center shows for one client: its connection (from the node it is connected
 * to) and its stored session (from the owner of the session).
 */
public class ClientData {

    @Nullable
    private final ClientSessionState connection;
    @Nullable
    private final ClientState clientInfo;

    public ClientData(@Nullable final ClientSessionState connection, @Nullable final ClientState clientInfo) {
        this.connection = connection;
        this.clientInfo = clientInfo;
    }

    @Nullable
    public ClientSessionState getConnection() {
        return connection;
    }

    @Nullable
    public ClientState getClientInfo() {
        return clientInfo;
    }
}
