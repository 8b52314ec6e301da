/*
 * Immutable value object holding a client's identifier, session expiry interval and connection
 * flag, set once in the constructor and returned unchanged by the getters.
 */
package session.store;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.services.session.SessionInformation;

public class SessionInformationImpl implements SessionInformation {
    @NotNull
    final private String clientIdentifier;
    /**
     * Stored as given with no range check, so any long, including zero or negative, is returned as
     * is.
     */
    final private long sessionExpiryInterval;
    final private boolean connected;

    public SessionInformationImpl(@NotNull final String clientIdentifier, final long sessionExpiryInterval, final boolean connected) {
        this.clientIdentifier = clientIdentifier;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.connected = connected;
    }

    @Override
    public @NotNull String getClientIdentifier() {
        return clientIdentifier;
    }

    @Override
    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
