package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.ClientQueueService;
import app.dispatch.AbstractQueuedRequestHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.SubscriptionRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies subscription requests to the client queue service. This handler does no sequencing and
 * keeps no other local state.
 */
public class SubscriptionHandler extends AbstractQueuedRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionHandler.class);

    @NotNull private final ClientQueueService subscriptionStore;

    /**
     * Constructs a request handler with the needed capabilities to replicate requests and insert messages.
     *  @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param subscriptionStore used for insertion and replication
     */
    @Inject
    public SubscriptionHandler(@Qualifier @NotNull ClientScope localRegistry,
                               @DirectPool @NotNull ClientScope remoteRegistry,
                               @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                               @NotNull ClientQueueService subscriptionStore) {
        // The replication factor is read from the cluster config once, when the handler is built.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.subscriptionStore = subscriptionStore;
    }

    @NotNull
    public ListenableFuture<Void> subscribe(@NotNull SubscriptionRequest request, @NotNull String sender) {
        // The client id, shared flag and topic filters come from the request unchanged and go to
        // the store in one call. The store's future is the result.
        return this.subscriptionStore.addSubscriptions(request.getClientId(), request.getShared(), request.getTopicFilters());
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Both entry points require a SubscriptionRequest. Other types throw ClassCastException.
        return subscribe((SubscriptionRequest) descriptor, from);
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return subscribe((SubscriptionRequest) request, from);
    }
}
