package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.QueueStore;
import app.dispatch.BaseRequestHandler;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import queue.ClientQueueRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BaseRequestHandler} for handling ownership clear requests.
 *
 */
public class ClientRequestHandler extends BaseRequestHandler {

    /**
     * Passed to the base class as the logger it reports through.
     */
    private static final Logger logger = LoggerFactory.getLogger( ClientRequestHandler.class );

    @NotNull
    private final app.clientqueue.QueueStore service;

    /**
     * Creates an {@link ClientRequestHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     */
    @Inject
    public ClientRequestHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final QueueStore service
    ) {
        // The direct executor runs follow-up work on whichever thread completes the future, so
        // callbacks chained here must not block.
        super(
            clientScope,
            directClientScope,
            localIdentity,
            clusterConfigProvider.getClusterConfig().getReplicationFactor(),
            logger,
            MoreExecutors.directExecutor()
        );

        this.service = service;
    }

    /**
     * Method for handling the ownership clear request.
     *
     * @param request the queue request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<Void> sendRequest( @NotNull final ClientQueueRequest request, @NotNull final String sender ) {
        // The sender is not passed to the store. Ownership is cleared for the request's queue and
        // share, keyed by the request's origin.
        return service.replicateUpdate( request.getQueueName(), request.getShareName(), request.getOrigin() );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final FlowDescriptor request, @NotNull final String sender ) {
        // Throws ClassCastException if the descriptor is not a ClientQueueRequest. Both overloads
        // end in the same clear call.
        return sendRequest( (ClientQueueRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final Request request, @NotNull final String sender ) {
        // Same cast rule as the descriptor overload.
        return sendRequest( (ClientQueueRequest) request, sender );
    }
}
