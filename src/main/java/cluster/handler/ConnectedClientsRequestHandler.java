/*
 * Answers a request for the clients connected to this node. The answer is read synchronously from
 * the local channel registry rather than from the session store. Although the class extends
 * ResponseFutureHandler, it sends the registry's result directly without the future helpers.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.ext.ConnectedClientsRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import registry.ChannelRegistry;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ConnectedClientsRequestHandler extends ResponseFutureHandler implements RequestHandler<ConnectedClientsRequest> {

    private static final Logger log = LoggerFactory.getLogger(ConnectedClientsRequestHandler.class);
    private final ChannelRegistry channelRegistry;

    @Inject
    public ConnectedClientsRequestHandler(final ChannelRegistry channelRegistry) {
        this.channelRegistry = channelRegistry;
    }

    @Override
    public void handle(@NotNull final ConnectedClientsRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received connected clients request from {}.", fromNode);

        // The reply covers only channels registered on this node at the moment of the call.
        response.send(channelRegistry.getConnectedClients());
    }
}
