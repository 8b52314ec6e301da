/*
 * Applies a replicated single-message insert. The request's message gets the next sequence value
 * for its key and a reference to the counter. scheduleInsertWithMode then stores it with the
 * expiry, replication mode, origin and persistence flag from the request. Both handleRequest
 * overloads cast and delegate to sendMessage, which returns the store's future directly.
 */
package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.dispatch.AbstractQueuedRequestHandler;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import publish.PublishMessage;
import time.TimeCalculator;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.QueueAddReplicationRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSendHandler extends AbstractQueuedRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MessageSendHandler.class);

    @NotNull private final AsyncEntryStore messageStore;
    /**
     * Shared counter; each numbered message also keeps a reference to it.
     */
    @NotNull private final TimeCalculator sequenceCounter;

    @Inject
    protected MessageSendHandler(@Qualifier @NotNull ClientScope localRegistry,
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
    public ListenableFuture<Void> sendMessage(@NotNull QueueAddReplicationRequest request, @NotNull String sender) {
        PublishMessage message = request.getQueueMessage();
        // Numbering comes before scheduling, so the message reaches the store with its sequence
        // already set; the request's own message object is changed in place.
        long sequenceId = this.sequenceCounter.nextValue(message.getSequenceKey(), 1L);
        message.setSequenceCounter(this.sequenceCounter);
        message.setSequence(sequenceId);

        // The durable flag and every insert option are read from the request; the store's future
        // is returned as is.
        return messageStore.scheduleInsertWithMode(request.getQueueName(), request.getDurable(), message, request.getExpiry(),
                request.getReplicationMode(), request.getOrigin(), request.getPersistent());
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Throws ClassCastException for any other descriptor type.
        return sendMessage((QueueAddReplicationRequest) descriptor, from);
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return sendMessage((QueueAddReplicationRequest) request, from);
    }
}
