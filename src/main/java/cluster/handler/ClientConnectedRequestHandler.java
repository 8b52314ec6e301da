/*
 * Records that a client has connected, on the node that owns the client's key. The base class is
 * built from two client scopes, this node's identity and the configured replica count. Its
 * isOwnedLocally check decides whether this node handles the request. If it does, the store's
 * clientConnected receives the clean-start flag, session id, timestamp and connection info from
 * the request, and the resulting future goes to sendResponse.
 */
package cluster.handler;

import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.ClientConnectedRequest;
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
public class ClientConnectedRequestHandler extends AbstractRequestHandler implements RequestHandler<ClientConnectedRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientConnectedRequestHandler.class);

    private final ClientSessionStore service;

    @Inject
    ClientConnectedRequestHandler(final ClientSessionStore service,
                                  @Qualifier final ClientScope clientScope,
                                  @DirectPool final ClientScope directClientScope,
                                  final NodeIdentity nodeIdentity,
                                  final ClusterConfigProvider clusterConfigProvider) {

        // The replica count is read from the replication config and handed to the base class
        // alongside the scopes and node identity that the ownership check uses.
        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount());
        this.service = service;
    }

    @Override
    public void handle(@NotNull final ClientConnectedRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received client connected request for client {}.", request.getClientId());

        // When the key is not owned here, the handler returns without sending anything itself. The
        // response and the Void result type are passed to the check, so any reply in that case
        // comes from it.
        if (!isOwnedLocally(request.getKey(), response, Void.class)) {
            return;
        }

        final ListenableFuture<Void> deferredWillFuture = service.clientConnected(request.getClientId(),
                request.getCleanStart(),
                request.getSessionId(),
                request.getTimestamp(),
                request.getConnectionInfo());

        // The reply is tied to the request name and follows the completion of the store future.
        sendResponse(deferredWillFuture, response, request.getRequestName());
    }
}
