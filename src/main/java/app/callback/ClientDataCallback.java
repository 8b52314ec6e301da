/*
 * Completes a settable ClientData future from a stored ClientState, sometimes after a second
 * asynchronous lookup on the node the session names. Each path through either stage ends in one
 * set or setException on that same future, so callers wait only on it.
 */
package app.callback;

import annotations.NotNull;
import annotations.Nullable;

import app.client.ClientData;
import app.client.ClientQueryApi;
import app.client.ClientSessionState;
import app.client.ClientState;

import clientsession.SessionData;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import futures.FutureUtils;

/**
 * Completes a client's {@link ClientData} once its stored state is known: a client connected to a
 * node is then asked for at that node; otherwise the connection part is a not-connected state.
 */
public class ClientDataCallback implements FutureCallback<ClientState> {

    private final SettableFuture<ClientData> future;
    private final String clientId;
    private final ClientQueryApi queryApi;

    public ClientDataCallback(@NotNull final SettableFuture<ClientData> future,
                              @NotNull final String clientId,
                              @NotNull final ClientQueryApi queryApi) {
        this.future = future;
        this.clientId = clientId;
        this.queryApi = queryApi;
    }

    @Override
    public void onSuccess(@Nullable final ClientState state) {
        final SessionData sessionData = state == null ? null : state.getSessionData();
        // A null state, a missing session, a disconnected session or one without a node id all end
        // here: the connection part becomes an empty ClientSessionState and the state, possibly
        // null, is kept as is.
        if (sessionData == null || !sessionData.isConnected() || sessionData.getNodeId() == null) {
            future.set(new ClientData(new ClientSessionState(), state));
            return;
        }
        // Only a connected session with a node id reaches this lookup; its result, even a null
        // one, is paired with the state already loaded, and its failure fails the outer future.
        FutureUtils.addCallback(queryApi.getClientsOnNodeAsync(clientId, sessionData.getNodeId()), new FutureCallback<ClientSessionState>() {
            @Override
            public void onSuccess(@Nullable final ClientSessionState connection) {
                future.set(new ClientData(connection, state));
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                future.setException(t);
            }
        });
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        future.setException(t);
    }
}
