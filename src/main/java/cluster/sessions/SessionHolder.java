/*
 * Immutable carrier that pairs a client id with its clock and an optional stored client value;
 * SessionsLoadedCallback groups connected holders by the value's node id.
 */
package cluster.sessions;

import annotations.NotNull;
import annotations.Nullable;

import clock.VectorClock;

import clientsession.AttributeValue;

public class SessionHolder {

    /**
     * Null when there is no stored value; the loaded-sessions filter skips such holders.
     */
    @Nullable
    private final AttributeValue clientSession;

    @NotNull
    private final VectorClock session;

    @NotNull
    private final String clientId;

    public SessionHolder(@Nullable AttributeValue clientSession, @NotNull VectorClock session, @NotNull String clientId) {
        this.clientSession = clientSession;
        this.session = session;
        this.clientId = clientId;
    }

    @Nullable
    public AttributeValue getClientSession() {
        return clientSession;
    }

    @NotNull
    public VectorClock getSession() {
        return session;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }
}
