/*
 * Applies replicated queue changes on a replica node by mapping each request type to one
 * QueueStore call and returning that call's future as the answer. The superclass decides whether
 * this node holds a replica and only then calls handleRequest.
 */
package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.QueueStore;
import app.dispatch.AbstractQueuedRequestHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.QueueAcknowledgeRequest;
import queue.QueuePubrelAddRequest;
import queue.QueueRemoveAllQos0Request;
import queue.QueueRemoveRequest;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for the replicated queue changes that {@link QueueStore} sends to the replicas of a queue: a
 * readout (acknowledge), a removal by packet id, a clear and the removal of all QoS 0 entries. Each is applied with
 * the store's replica variant, which compares the request's vector clock with the local one.
 */
public class QueueReplicaHandler extends AbstractQueuedRequestHandler {

    /**
     * This logger is handed to the superclass, so the superclass's messages appear under this
     * class's name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(QueueReplicaHandler.class);

    @NotNull private final QueueStore store;

    @Inject
    protected QueueReplicaHandler(@Qualifier @NotNull ClientScope localRegistry,
                                  @DirectPool @NotNull ClientScope remoteRegistry,
                                  @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                                  @NotNull QueueStore store) {
        // The replication factor is read once here, so a later change in the cluster config does
        // not reach this handler. The direct executor sends the answer on whichever thread
        // completes the store's future.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.store = store;
    }

    /**
     * The types are checked in a fixed order, and the first match decides which store method runs.
     */
    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        if (request instanceof QueueAcknowledgeRequest) {
            final QueueAcknowledgeRequest ack = (QueueAcknowledgeRequest) request;
            return store.replicatePoll(ack.getQueueName(), ack.isShared(), ack.getPacketIds(), ack.getUniqueIds(),
                    ack.getQos0Ids(), ack.getOrigin(), ack.getAcknowledge());
        }
        if (request instanceof QueuePubrelAddRequest) {
            final QueuePubrelAddRequest remove = (QueuePubrelAddRequest) request;
            // A QueuePubrelAddRequest is applied as a removal of the single entry named by its
            // packet id and unique id.
            return store.replicateRemove(remove.getQueueName(), remove.getPacketId(), remove.getUniqueId(), remove.getOrigin());
        }
        if (request instanceof QueueRemoveRequest) {
            final QueueRemoveRequest clear = (QueueRemoveRequest) request;
            return store.applyClear(clear.getQueueName(), clear.isShared(), clear.getOrigin());
        }
        // Any request that is not one of the three types above is cast here, so a request of any
        // other type throws ClassCastException, not a future.
        final QueueRemoveAllQos0Request qos0 = (QueueRemoveAllQos0Request) request;
        return store.replicateUpdate(qos0.getQueueName(), qos0.isShared(), qos0.getOrigin());
    }
}
