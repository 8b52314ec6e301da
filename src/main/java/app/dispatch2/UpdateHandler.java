package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.QueueStore;
import app.dispatch.AbstractQueuedRequestHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.QueuePubrelReplicationRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for replicated update requests.
 */
public class UpdateHandler extends AbstractQueuedRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateHandler.class);

    @NotNull private final QueueStore store;

    /**
     * Constructs a request handler with the needed capabilities to apply replicated requests to the session store.
     *  @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param store the store to be updated
     */
    @Inject
    protected UpdateHandler(@Qualifier @NotNull ClientScope localRegistry,
                            @DirectPool @NotNull ClientScope remoteRegistry,
                            @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                            @NotNull QueueStore store) {
        // The replication factor is read from the cluster config once, when the handler is built.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.store = store;
    }


    /**
     * There is no null check on retain here, unlike UpdateOrRemoveHandler. Every request goes to
     * applyAddPubrel, with client id and origin included.
     */
    @NotNull
    public ListenableFuture<Void> update(@NotNull QueuePubrelReplicationRequest request, @NotNull String sender) {
        // Queue name comes first and packet id second. SwappedUpdateHandler passes the same two
        // values the other way round to the same store method.
        return store
                .applyAddPubrel(request.getQueueName(), request.getPacketId(), request.getClientId(), request.getOrigin(),
                        request.getRetain(), request.getExpiry(), request.getDelay());
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Both entry points require a QueuePubrelReplicationRequest. Other types throw
        // ClassCastException.
        return update((QueuePubrelReplicationRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return update((QueuePubrelReplicationRequest) request, from);
    }
}
