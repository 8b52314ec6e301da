package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.AsyncEntryStore;
import app.dispatch.TypedRequestHandler;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import queue.QueueSharedRemoveRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.LoggerFactory;

/**
 * {@link TypedRequestHandler} for handling shared remove requests.
 *
 */
public class VoidRequestHandler extends TypedRequestHandler {

    /**
     * Passed to the base class as the logger it reports through.
     */
    @NotNull
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( VoidRequestHandler.class );

    @NotNull
    private final AsyncEntryStore service;

    /**
     * Creates an {@link VoidRequestHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     */
    @Inject
    protected VoidRequestHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final AsyncEntryStore service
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
     * Method for handling the shared remove request.
     *
     * @param request the queue request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<Void> sendVoid( @NotNull final QueueSharedRemoveRequest request, @NotNull final String sender) {
        // The store call is the same one VersionedRequestHandler makes, but here there is no
        // version check. Sender and origin are not passed, and the result is typed as Void.
        return service.scheduleSetOwner( request.getQueueName(), request.getShareName() );
    }

    /**
     * Declares that the typed base class carries no payload for this request.
     */
    @Override
    @NotNull
    protected Class<Void> getResultType(){
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final FlowDescriptor request,
        @NotNull final String sender
    ) {
        // Throws ClassCastException unless the descriptor is a QueueSharedRemoveRequest.
        return sendVoid( (QueueSharedRemoveRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final Request request,
        @NotNull final String sender
    ) {
        // Same cast rule as the descriptor overload.
        return sendVoid( (QueueSharedRemoveRequest) request, sender );
    }
}
