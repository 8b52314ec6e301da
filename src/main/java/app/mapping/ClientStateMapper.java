package app.mapping;

import annotations.Nullable;

import app.client.ClientState;

import com.google.common.base.Function;

/**
 * Maps a node's answer to a client state query; no answer means an unknown client.
 */
public class ClientStateMapper implements Function<ClientState, ClientState> {

    @Override
    public ClientState apply(@Nullable final ClientState state) {
        return state == null ? ClientState.EMPTY : state;
    }
}
