package app.mapping;

import annotations.Nullable;

import app.client.ClientSessionState;

import com.google.common.base.Function;

/**
 * Maps a node's answer to a client session query; no answer means the client is not connected there.
 */
public class ClientSessionMapper implements Function<ClientSessionState, ClientSessionState> {

    @Override
    public ClientSessionState apply(@Nullable final ClientSessionState state) {
        return state == null ? new ClientSessionState() : state;
    }
}
