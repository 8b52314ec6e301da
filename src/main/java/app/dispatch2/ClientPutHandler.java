package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.QueueStore;
import app.dispatch.BaseRequestHandler;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import queue.QueuePutRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.LoggerFactory;

/**
 * {@link BaseRequestHandler} for handling queue put requests.
 */
public class ClientPutHandler extends BaseRequestHandler {

    /**
     * Passed to the base class as the logger it reports through.
     */
    @NotNull
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( ClientPutHandler.class );

    @NotNull
    private final QueueStore service;

    /**
     * Creates a {@link ClientPutHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     */
    @Inject
    protected ClientPutHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final QueueStore service
    ) {
        // The direct executor runs callbacks on the completing thread, so nothing chained to these
        // futures should block.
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
     * Method for clearing the ownership for a put request.
     *
     * @param request the queue request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<Void> sendPut( @NotNull final QueuePutRequest request, @NotNull final String sender ) {
        // A put request gets the same store call as ClientRequestHandler: replicateUpdate with
        // queue, share and origin. The sender is ignored.
        return service.replicateUpdate( request.getQueueName(), request.getShareName(), request.getOrigin() );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final FlowDescriptor request, @NotNull final String sender ) {
        // Throws ClassCastException unless the descriptor is a QueuePutRequest.
        return sendPut( (QueuePutRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final Request request, @NotNull final String sender ) {
        // Same cast rule as the descriptor overload.
        return sendPut( (QueuePutRequest) request, sender );
    }
}
