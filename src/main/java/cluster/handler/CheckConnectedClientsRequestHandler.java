/*
 * Answers which of a given set of client ids are connected. Unlike the future-based handlers here,
 * the session store returns the Set directly. That Set is wrapped in a
 * CheckConnectedClientsResponse and sent at once. Any throw from the store or from sending is
 * logged and answered with FAILED.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.CheckConnectedClientsRequest;
import app.ext.CheckConnectedClientsResponse;
import messaging.MessageStatus;
import messaging.RequestResponse;
import annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class CheckConnectedClientsRequestHandler extends ResponseFutureHandler implements RequestHandler<CheckConnectedClientsRequest> {

    private static final Logger log = LoggerFactory.getLogger(CheckConnectedClientsRequestHandler.class);
    @NotNull
    private final ClientSessionStore service;

    @Inject
    CheckConnectedClientsRequestHandler(@NotNull final ClientSessionStore service) {
        this.service = service;
    }

    @Override
    public void handle(@NotNull final CheckConnectedClientsRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received check connected clients request from {}", fromNode);

        try {
            // This runs on the handling thread, so handle does not return until the store has
            // checked every id in the request.
            final Set<String> clientIds = service.checkConnectedClients(request.getClientIds());
            // The reply carries whatever subset the store returned. An empty set is still sent as
            // a normal response, not as a failure.
            response.send(new CheckConnectedClientsResponse(clientIds));
        } catch (final Throwable t) {
            log.error("Exceptions while handling check connected clients request.", t);
            response.send(MessageStatus.FAILED);
        }
    }
}
