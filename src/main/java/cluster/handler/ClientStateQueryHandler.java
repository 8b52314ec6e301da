package cluster.handler;

import annotations.NotNull;
import app.client.ClientQueryApi;
import app.dispatch.RequestHandler;
import app.ext.ClientStateQuery;
import messaging.RequestResponse;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Answers the state of a client (details and session data) from the sessions stored on this node, the owner of the
 * client id; an unknown or expired session is answered with an empty state.
 */
public class ClientStateQueryHandler implements RequestHandler<ClientStateQuery> {

    private final Provider<ClientQueryApi> clientQueryProvider;

    @Inject
    public ClientStateQueryHandler(final Provider<ClientQueryApi> clientQueryProvider) {
        this.clientQueryProvider = clientQueryProvider;
    }

    @Override
    public void handle(@NotNull final ClientStateQuery request, @NotNull final RequestResponse response, @NotNull final String sender) {
        response.send(clientQueryProvider.get().getClientStateAsync(request.getClientId()));
    }
}
