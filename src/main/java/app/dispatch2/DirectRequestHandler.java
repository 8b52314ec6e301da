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

import queue.QueueSharedRemoveReplicationRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.LoggerFactory;

/**
 * {@link BaseRequestHandler} for handling shared remove replication requests.
 *
 */
public class DirectRequestHandler extends BaseRequestHandler {

    /**
     * Passed to the base class as the logger it reports through.
     */
    @NotNull
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( DirectRequestHandler.class );

    @NotNull
    private final app.clientqueue.QueueStore service;

    /**
     * Creates an {@link DirectRequestHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     */
    @Inject
    protected DirectRequestHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final QueueStore service
    ) {
        // Each handler gets its own new direct executor service. Tasks run on the submitting
        // thread, and unlike directExecutor() it can be shut down.
        super(
            clientScope,
            directClientScope,
            localIdentity,
            clusterConfigProvider.getClusterConfig().getReplicationFactor(),
            logger,
            MoreExecutors.newDirectExecutorService()
        );

        this.service = service;
    }

    /**
     * Method for removing the replication of a shared queue.
     *
     * @param request the queue request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<Void> sendDirect( @NotNull final QueueSharedRemoveReplicationRequest request, @NotNull final String sender) {
        // The three-argument removeReplication carries no entry list, unlike the call in
        // RemoteRequestHandler. The sender is ignored.
        return service.replicateSharedRemove( request.getQueueName(), request.getShareName(), request.getOrigin() );
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final FlowDescriptor request,
        @NotNull final String sender
    ) {
        // Throws ClassCastException unless the descriptor is a
        // QueueSharedRemoveReplicationRequest.
        return sendDirect( (QueueSharedRemoveReplicationRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final Request request,
        @NotNull final String sender
    ) {
        // Same cast rule as the descriptor overload.
        return sendDirect( (QueueSharedRemoveReplicationRequest) request, sender );
    }
}
