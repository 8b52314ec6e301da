package cluster.handler;

import annotations.NotNull;
import app.binding.ClientSessionStore;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.ext.ForwardRequest;
import messaging.RequestResponse;

import javax.inject.Inject;

/**
 * Request handler for a node telling the owner of a client id that it holds no channel of the client: the owner
 * marks the session disconnected from that node (when it is still recorded as connected there), as the health check
 * of connected clients does.
 */
public class ForwardRequestHandler extends ResponseFutureHandler implements RequestHandler<ForwardRequest> {

    private final ClientSessionStore sessionStore;

    @Inject
    public ForwardRequestHandler(ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    @Override
    public void handle(@NotNull ForwardRequest request, @NotNull RequestResponse response, @NotNull String from) {
        sendResponse(sessionStore.disconnectClient(request.getKey(), request.getSenderNodeId(), request.isForce(),
                request.getExpiry(), null), response, request.getRequestName());
    }
}
