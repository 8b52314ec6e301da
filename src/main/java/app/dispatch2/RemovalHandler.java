package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.dispatch.AbstractFlowHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.FlagHolder;
import queue.QueueRemovalRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for remove requests.
 */
public class RemovalHandler extends AbstractFlowHandler {

    @NotNull private static final Logger LOG = LoggerFactory.getLogger(RemovalHandler.class);

    @NotNull private final AsyncEntryStore sessionStore;

    /**
     * Constructs a request handler with the needed capabilities to apply replicated requests to the session store.
     *  @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param sessionStore the store to be updated
     */
    @Inject
    protected RemovalHandler(@Qualifier @NotNull ClientScope localRegistry,
                             @DirectPool @NotNull ClientScope remoteRegistry,
                             @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                             @NotNull AsyncEntryStore sessionStore) {
        // The replication factor is read from the cluster config once, when the handler is built.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.sessionStore = sessionStore;
    }

    @NotNull
    public ListenableFuture<FlagHolder> remove(@NotNull QueueRemovalRequest request, @NotNull String sender) {
        // Removal uses only the queue name and packet id: the entry with that packet id leaves the
        // queue; the flag tells whether the queue is empty afterwards.
        return sessionStore.scheduleFetchStatus(request.getQueueName(), request.getPacketId());
    }

    @Override
    @NotNull
    protected Class<FlagHolder> responseType() {
        // Matches the FlagHolder future returned by remove.
        return FlagHolder.class;
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Both entry points require a QueueRemovalRequest. Other types throw ClassCastException.
        return remove((QueueRemovalRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return remove((QueueRemovalRequest) request, from);
    }
}
