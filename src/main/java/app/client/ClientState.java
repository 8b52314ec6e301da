package app.client;

import annotations.Nullable3;

import clientsession.SessionData;

/**
 * A client's stored session as its owner node reports it; {@link #EMPTY} stands for an unknown or
 * expired session.
 */
public class ClientState {

    public static final ClientState EMPTY = new ClientState();

    private boolean connected;
    @Nullable3
    private ClientDetails details;
    @Nullable3
    private SessionData sessionData;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    /**
     * Whether the owner holds a valid session for the client.
     */
    public boolean isFound() {
        return connected;
    }

    @Nullable3
    public ClientDetails getDetails() {
        return details;
    }

    public void setDetails(@Nullable3 final ClientDetails details) {
        this.details = details;
    }

    @Nullable3
    public SessionData getSessionData() {
        return sessionData;
    }

    public void setSessionData(@Nullable3 final SessionData sessionData) {
        this.sessionData = sessionData;
    }
}
