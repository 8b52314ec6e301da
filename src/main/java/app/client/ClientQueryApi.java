package app.client;

import annotations.NotNull3;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Client queries: the stored session from its owner, the connection from the node a client is
 * connected to, and both locally.
 */
public interface ClientQueryApi {

    @NotNull3
    ListenableFuture<ClientState> getClientDataAsync(@NotNull3 String clientId);

    @NotNull3
    ListenableFuture<ClientSessionState> getClientsOnNodeAsync(@NotNull3 String clientId, @NotNull3 String nodeId);

    @NotNull3
    ListenableFuture<ClientState> getClientStateAsync(@NotNull3 String clientId);

    @NotNull3
    ClientSessionState getClientState(@NotNull3 String clientId);
}
