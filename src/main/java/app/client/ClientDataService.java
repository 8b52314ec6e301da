package app.client;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Loads everything the control center shows for one client.
 */
public interface ClientDataService {

    @NotNull
    ListenableFuture<ClientData> getDetailsAsync(@NotNull String clientId);

    @NotNull
    default ListenableFuture<ClientData> fetchClientData(@NotNull final String clientId) {
        return getDetailsAsync(clientId);
    }
}
