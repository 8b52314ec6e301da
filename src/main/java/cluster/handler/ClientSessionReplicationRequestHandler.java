/*
 * Applies a replicated client session on a node allowed to hold it. isAccessible decides this from
 * the request key, with the response and Void result type passed along. If access is refused, the
 * client id is passed to the inherited forward and handle returns. Otherwise, when the attribute
 * value carries session info, its expiry interval is updated through the injected TimeCalculator.
 * The session is then replicated with the request's timestamp and version, and that future goes to
 * sendResponse.
 */
package cluster.handler;

import app.dispatch.AbstractChannelRequestHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.ClientSessionReplicationRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import clientsession.AttributeValue;
import clientsession.SessionInfo;
import qualifiers.Qualifier;
import qualifiers.DirectPool;
import scope.ClientScope;
import cluster.dispatch.NodeIdentity;
import cluster.dispatch.ClusterConfigProvider;
import registry.ChannelRegistry;
import transport.ClusterTransport;
import time.TimeCalculator;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientSessionReplicationRequestHandler extends AbstractChannelRequestHandler
        implements RequestHandler<ClientSessionReplicationRequest> {

    private final Logger log = LoggerFactory.getLogger(ClientSessionReplicationRequestHandler.class);

    private final ClientSessionStore service;
    private final TimeCalculator counter;

    @Inject
    ClientSessionReplicationRequestHandler(final ClientSessionStore service,
                                           @Qualifier final ClientScope clientScope,
                                           @DirectPool final ClientScope directClientScope,
                                           final NodeIdentity nodeIdentity,
                                           final ClusterConfigProvider clusterConfigProvider,
                                           final ChannelRegistry channelRegistry,
                                           final ClusterTransport channel,
                                           final TimeCalculator counter) {

        // The base class receives the channel registry and transport used by forward, plus the
        // scopes, node identity and replica count used by isAccessible.
        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount(), channelRegistry, channel);

        this.service = service;
        this.counter = counter;
    }

    @Override
    public void handle(@NotNull final ClientSessionReplicationRequest request,
                       @NotNull final RequestResponse response,
                       @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received client session replication request for client {}.", request.getClientId());

        // The attribute value is read before the check but used only after it passes. It must be
        // non-null then, because getSessionInfo is called on it without a guard.
        final AttributeValue attributeValue = request.getAttributeValue();

        if (!isAccessible(request.getKey(), response, Void.class)) {
            forward(request.getClientId());
            return;
        }

        final SessionInfo sessionInfo = attributeValue.getSessionInfo();
        // A session without session info is replicated without any expiry change.
        if (sessionInfo != null) {
            sessionInfo.setExpiryInterval(counter.advance(sessionInfo.getPassword(), 1L));
        }

        // The store receives the same attribute value object whose session info may have been
        // changed above, so that change is part of what gets replicated.
        final ListenableFuture<?> sessionFuture =
                service.replicateSession(request.getClientId(),
                        attributeValue,
                        request.getTimestamp(),
                        request.getVersion());

        // The reply carries the request name and follows completion of the replication future.
        sendResponse(sessionFuture, response, request.getRequestName());
    }

}
