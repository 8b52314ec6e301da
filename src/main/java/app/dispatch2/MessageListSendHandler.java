/*
 * Inserts a batch of messages into a queue for a flow request. Every message is numbered from the
 * shared sequence counter for its key and linked to that counter. The list then goes to
 * scheduleInsertAll with the queue name, durability and shared flag. The numbering loop finishes
 * before the insert is scheduled. responseType reports Void, matching the Void future, and both
 * handleRequest overloads cast and delegate to sendMessageList.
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
import queue.QueueBatchedAddRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for requests containing a list of messages to insert.
 */
public class MessageListSendHandler extends AbstractFlowHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MessageListSendHandler.class);

    @NotNull private final AsyncEntryStore messageStore;
    /**
     * A single counter instance serves all messages across all requests handled by this instance.
     */
    @NotNull private final TimeCalculator sequenceCounter;

    @Inject
    protected MessageListSendHandler(@Qualifier @NotNull ClientScope localRegistry,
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
    public ListenableFuture<Void> sendMessageList(@NotNull QueueBatchedAddRequest request, @NotNull String sender) {
        List<PublishMessage> messages = request.getMessages();
        // Runs in list order; an empty list still reaches scheduleInsertAll.
        for (PublishMessage message : messages) {
            long sequence = this.sequenceCounter.nextValue(message.getSequenceKey(), 1L);
            message.setSequenceCounter(sequenceCounter);
            message.setSequence(sequence);
        }
        // Unlike the replicated batch handler, this passes only the shared flag: no expiry,
        // replication mode, origin or persistence flag.
        return this.messageStore
                .scheduleInsertAll(request.getQueueName(), request.getDurable(), messages, request.getShared());
    }

    @Override
    protected Class responseType() {
        // Must agree with the ListenableFuture<Void> that sendMessageList returns.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // Throws ClassCastException for a descriptor that is not a QueueBatchedAddRequest.
        return sendMessageList((QueueBatchedAddRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return sendMessageList((QueueBatchedAddRequest) request, from);
    }
}
