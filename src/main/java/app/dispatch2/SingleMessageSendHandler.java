/*
 * Inserts one message into a queue for a flow request. The message is numbered from the shared
 * sequence counter for its key, linked to that counter, and passed to scheduleInsertFlagged with
 * the queue name, durability, shared flag and persistence flag. responseType reports Void to the
 * base class, matching the future, and both handleRequest overloads cast and delegate to
 * sendMessage.
 */
package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.dispatch.AbstractFlowHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import publish.PublishMessage;
import time.TimeCalculator;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.QueueAddRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleMessageSendHandler extends AbstractFlowHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SingleMessageSendHandler.class);

    @NotNull private final AsyncEntryStore messageStore;
    /**
     * Shared counter; each numbered message also keeps a reference to it.
     */
    @NotNull private final TimeCalculator sequenceCounter;

    @Inject
    protected SingleMessageSendHandler(@Qualifier @NotNull ClientScope localRegistry,
                                       @DirectPool @NotNull ClientScope remoteRegistry,
                                       @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                                       @NotNull AsyncEntryStore messageStore,
                                       @NotNull TimeCalculator sequenceCounter) {
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(), LOG,
                MoreExecutors.directExecutor());
        this.messageStore = messageStore;
        this.sequenceCounter = sequenceCounter;
    }

    @NotNull
    public ListenableFuture<Void> sendMessage(@NotNull QueueAddRequest request, @NotNull String sender) {
        PublishMessage message = request.getQueueMessage();
        // Must run before scheduling so the stored message already carries its sequence; the
        // request's message object is changed in place.
        long sequenceId = sequenceCounter.nextValue(message.getSequenceKey(), 1L);
        message.setSequenceCounter(this.sequenceCounter);
        message.setSequence(sequenceId);

        // Unlike the replicated single insert, no expiry, replication mode or origin is passed
        // here.
        return this.messageStore
                .scheduleInsertFlagged(request.getQueueName(), request.getDurable(), message, request.getShared(),
                        request.getPersistent());
    }

    @Override
    protected Class responseType() {
        // Agrees with the ListenableFuture<Void> returned by sendMessage.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Throws ClassCastException if the descriptor is not a QueueAddRequest.
        return sendMessage((QueueAddRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return sendMessage((QueueAddRequest) request, from);
    }
}
