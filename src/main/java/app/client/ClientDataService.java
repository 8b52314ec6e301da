package app.client;

import annotations.NotNull3;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Loads everything the control center shows for one client.
 */
public interface ClientDataService {

    @NotNull3
    ListenableFuture<ClientData> getDetailsAsync(@NotNull3 String clientId);

    @NotNull3
    default ListenableFuture<ClientData> fetchClientData(@NotNull3 final String clientId) {
        return getDetailsAsync(clientId);
    }
}
