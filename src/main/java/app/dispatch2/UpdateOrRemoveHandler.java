package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.dispatch.AbstractFlowHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.QueuePubrelRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for update requests; an entry is removed when the request carries no update.
 */
public class UpdateOrRemoveHandler extends AbstractFlowHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateOrRemoveHandler.class);

    @NotNull private final AsyncEntryStore store;

    /**
     * Constructs a request handler with the needed capabilities to apply replicated requests to the session store.
     *  @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param store the store to be updated
     */
    @Inject
    protected UpdateOrRemoveHandler(@Qualifier @NotNull ClientScope localRegistry,
                                    @DirectPool @NotNull ClientScope remoteRegistry,
                                    @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                                    @NotNull AsyncEntryStore store) {
        // The replication factor is read from the cluster config once, when the handler is built.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.store = store;
    }


    @NotNull
    public ListenableFuture<Void> update(@NotNull QueuePubrelRequest request, @NotNull String sender) {
        // A null retain value means no update: the entry with this queue name and packet id is
        // removed instead. Any non-null value, even an empty one, takes the update path with
        // expiry and delay.
        if (request.getRetain() != null) {
            return store
                    .scheduleUpdate(request.getQueueName(), request.getPacketId(), request.getRetain(),
                            request.getExpiry(), request.getDelay());
        } else {
            return store.scheduleRemove(request.getQueueName(), request.getPacketId());
        }
    }

    @Override
    @NotNull
    protected Class<Void> responseType() {
        // Both branches return Void futures, and this type must match them.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Both entry points require a QueuePubrelRequest. Other types throw ClassCastException.
        return update((QueuePubrelRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return update((QueuePubrelRequest) request, from);
    }
}
