/*
 * Reads a client's stored session on a node that holds a replica of it. The base class receives
 * the scopes, node identity, replica count, channel registry and cluster transport. Its
 * isReplicaOwner check decides whether this node may answer. If not, the client id is passed to
 * the inherited forward and handle returns. If so, the session is fetched for the requested
 * version, and the future itself is passed to response.send rather than to a sendResponse helper.
 */
package cluster.handler;

import app.dispatch.AbstractChannelRequestHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.ClientSessionGetRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import clientsession.AttributeValue;
import qualifiers.Qualifier;
import qualifiers.DirectPool;
import scope.ClientScope;
import cluster.dispatch.NodeIdentity;
import cluster.dispatch.ClusterConfigProvider;
import registry.ChannelRegistry;
import transport.ClusterTransport;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientSessionGetRequestHandler extends AbstractChannelRequestHandler implements RequestHandler<ClientSessionGetRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionGetRequestHandler.class);

    @NotNull
    private final ClientSessionStore service;

    @Inject
    ClientSessionGetRequestHandler(@NotNull final ClientSessionStore service,
                                   @Qualifier @NotNull final ClientScope clientScope,
                                   @DirectPool @NotNull final ClientScope directClientScope,
                                   @NotNull final NodeIdentity nodeIdentity,
                                   @NotNull final ClusterConfigProvider clusterConfigProvider,
                                   @NotNull final ChannelRegistry channelRegistry,
                                   @NotNull final ClusterTransport channel) {

        // The channel registry and cluster transport go only to the base class; this handler uses
        // them through the inherited forward.
        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount(), channelRegistry, channel);

        this.service = service;
    }

    @Override
    public void handle(@NotNull final ClientSessionGetRequest request,
                       @NotNull final RequestResponse response,
                       @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received client session get request for client {}.", request.getClientId());

        // Unlike the owner checks in the connected and disconnected handlers, a failed check here
        // also calls forward for the client id before returning.
        if (!isReplicaOwner(request.getKey(), response, AttributeValue.class)) {
            forward(request.getClientId());
            return;
        }

        // The request's version is passed as the second argument, so the store decides which
        // stored state matches it.
        final ListenableFuture<AttributeValue> sessionFuture =
                service.getSession(request.getClientId(), request.getVersion());

        // The future is sent as is, so the response object, not this handler, deals with its
        // completion and any failure.
        response.send(sessionFuture);
    }

}
