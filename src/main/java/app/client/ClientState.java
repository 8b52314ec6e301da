package app.client;

import annotations.Nullable;

import clientsession.SessionData;

/**
 * A client's stored session as its owner node reports it; {@link #EMPTY} stands for an unknown or
 * expired session.
 */
public class ClientState {

    public static final ClientState EMPTY = new ClientState();

    private boolean connected;
    @Nullable
    private ClientDetails details;
    @Nullable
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

    @Nullable
    public ClientDetails getDetails() {
        return details;
    }

    public void setDetails(@Nullable final ClientDetails details) {
        this.details = details;
    }

    @Nullable
    public SessionData getSessionData() {
        return sessionData;
    }

    public void setSessionData(@Nullable final SessionData sessionData) {
        this.sessionData = sessionData;
    }
}
