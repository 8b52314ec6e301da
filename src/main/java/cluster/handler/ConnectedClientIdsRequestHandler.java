/*
 * Answers a request for connected client ids by passing the session store's getConnectedClientIds
 * future to the inherited sendResponse with the request name. All three arguments are null-checked
 * first, so a malformed call fails before the store is asked.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.ConnectedClientIdsRequest;
import messaging.RequestResponse;
import annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ConnectedClientIdsRequestHandler extends ResponseFutureHandler implements RequestHandler<ConnectedClientIdsRequest> {

    private static final Logger log = LoggerFactory.getLogger(ConnectedClientIdsRequestHandler.class);
    private final ClientSessionStore service;

    @Inject
    public ConnectedClientIdsRequestHandler(final ClientSessionStore service) {
        this.service = service;
    }

    @Override
    public void handle(@NotNull final ConnectedClientIdsRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received connected clients request from {}.", fromNode);

        // No try surrounds this call, so a synchronous throw from the store propagates to the
        // caller instead of producing a FAILED reply.
        sendResponse(service.getConnectedClientIds(), response, request.getRequestName());
    }
}
