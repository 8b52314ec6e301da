/*
 * Answers a cluster request for all clients. The session store's getAllClients future is passed to
 * the inherited sendResponse together with the request name. The three arguments are null-checked
 * first, so a malformed call fails with a NullPointerException before the store is touched.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.AllClientsRequest;
import messaging.RequestResponse;
import annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AllClientsRequestHandler extends ResponseFutureHandler implements RequestHandler<AllClientsRequest> {

    private static final Logger log = LoggerFactory.getLogger(AllClientsRequestHandler.class);
    private final ClientSessionStore service;

    @Inject
    public AllClientsRequestHandler(final ClientSessionStore service) {
        this.service = service;
    }

    @Override
    public void handle(@NotNull final AllClientsRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received all clients request from {}.", fromNode);

        // The store call runs on the handling thread with no surrounding try, so a synchronous
        // throw from it propagates to the caller of handle.
        sendResponse(service.getAllClients(), response, request.getRequestName());
    }
}
