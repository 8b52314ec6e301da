package app.client;

import annotations.Nullable3;

/**
 * What the control center shows for one client: its connection (from the node it is connected
 * to) and its stored session (from the owner of the session).
 */
public class ClientData {

    @Nullable3
    private final ClientSessionState connection;
    @Nullable3
    private final ClientState clientInfo;

    public ClientData(@Nullable3 final ClientSessionState connection, @Nullable3 final ClientState clientInfo) {
        this.connection = connection;
        this.clientInfo = clientInfo;
    }

    @Nullable3
    public ClientSessionState getConnection() {
        return connection;
    }

    @Nullable3
    public ClientState getClientInfo() {
        return clientInfo;
    }
}
