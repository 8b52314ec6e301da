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

import queue.QueueRemoteRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.LoggerFactory;

/**
 * Handles QueueRemoteRequests by passing the queue, share, origin and listed entries to
 * removeReplication.
 */
public class RemoteRequestHandler extends BaseRequestHandler {

    /**
     * Passed to the base class as the logger it reports through.
     */
    @NotNull
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( RemoteRequestHandler.class );


    @NotNull
    private final QueueStore service;

    /**
     * Creates a {@link RemoteRequestHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     */
    @Inject
    protected RemoteRequestHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final QueueStore service
    ) {
        // The direct executor runs callbacks on the completing thread, so chained work must not
        // block.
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
     * Method for handling the remote request.
     *
     * @param request the queue remote request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<Void> sendRemote( @NotNull final QueueRemoteRequest request, @NotNull final String sender ) {
        // Unlike DirectRequestHandler, this passes the request's entries as well. The sender
        // itself is not sent to the store.
        return service.removeReplication( request.getQueueName(), request.getShareName(), request.getOrigin(), request.getQueueEntries() );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final FlowDescriptor request, @NotNull final String sender ) {
        // Throws ClassCastException unless the descriptor is a QueueRemoteRequest.
        return sendRemote( (QueueRemoteRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final Request request, @NotNull final String sender ) {
        // Same cast rule as the descriptor overload.
        return sendRemote( (QueueRemoteRequest) request, sender );
    }

}
