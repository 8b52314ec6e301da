/*
 * Sets the time to live of a client's session on the node that owns the client's key. After the
 * null checks, the client id is read once and reused for logging and for the store call.
 * isOwnedLocally decides whether this node handles the request. When it does not, the handler
 * sends NOT_RESPONSIBLE and returns. When it does, the store's setTtl receives the request's TTL
 * and the resulting future goes to sendResponse.
 */
package cluster.handler;

import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.ClientSessionSetTtlRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import annotations.NotNull;
import qualifiers.Qualifier;
import qualifiers.DirectPool;
import scope.ClientScope;
import cluster.dispatch.NodeIdentity;
import cluster.dispatch.ClusterConfigProvider;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientSessionSetTtlRequestHandler extends AbstractRequestHandler
        implements RequestHandler<ClientSessionSetTtlRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionSetTtlRequestHandler.class);

    private final ClientSessionStore service;

    @Inject
    ClientSessionSetTtlRequestHandler(final ClientSessionStore service,
                                      @Qualifier final ClientScope clientScope,
                                      @DirectPool final ClientScope directClientScope,
                                      final NodeIdentity nodeIdentity,
                                      final ClusterConfigProvider clusterConfigProvider) {

        // The replica count is taken from the replication config and passed to the base class with
        // the scopes and node identity behind the ownership check.
        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount());
        this.service = service;
    }

    @Override
    public void handle(@NotNull final ClientSessionSetTtlRequest request,
                       @NotNull final RequestResponse response,
                       @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        // Reading the id once keeps the logged id and the id given to the store identical.
        final String clientId = request.getClientId();

        log.trace("Received client session set TTL request for client {}.", clientId);

        if (!isOwnedLocally(request.getKey(), response, Void.class)) {
            response.send(MessageStatus.NOT_RESPONSIBLE);
            return;
        }

        // The TTL is passed through as given, with no range check here, so zero or negative values
        // reach the store unchanged.
        final ListenableFuture<Void> future = service.setTtl(clientId, request.getTtl());

        sendResponse(future, response, request.getRequestName());
    }
}
