package app.client;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Client queries: the stored session from its owner, the connection from the node a client is
 * connected to, and both locally.
 */
public interface ClientQueryApi {

    @NotNull
    ListenableFuture<ClientState> getClientDataAsync(@NotNull String clientId);

    @NotNull
    ListenableFuture<ClientSessionState> getClientsOnNodeAsync(@NotNull String clientId, @NotNull String nodeId);

    @NotNull
    ListenableFuture<ClientState> getClientStateAsync(@NotNull String clientId);

    @NotNull
    ClientSessionState getClientState(@NotNull String clientId);
}
