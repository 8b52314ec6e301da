/*
 * Applies replicated batch inserts. Each message in the request is given the next sequence value
 * for its sequence key and a reference to the shared counter. The whole list is then scheduled
 * into the entry store, together with the expiry, replication mode, origin and persistence flag
 * from the request. Numbering happens synchronously before the insert is scheduled, so stored
 * messages already carry their sequence. Both handleRequest overloads cast and delegate to
 * sendMessageList.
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
import queue.QueueBatchedAddReplicationRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for replicated requests containing a list of messages to insert.
 */
public class MessageListSendAsyncHandler extends AbstractQueuedRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MessageListSendAsyncHandler.class);

    @NotNull private final AsyncEntryStore messageStore;
    /**
     * One instance serves every message this handler numbers; each message also keeps a reference
     * to it.
     */
    @NotNull private final TimeCalculator sequenceCounter;

    @Inject
    protected MessageListSendAsyncHandler(@Qualifier @NotNull ClientScope localRegistry,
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
    public ListenableFuture<Void> sendMessageList(@NotNull QueueBatchedAddReplicationRequest request,
                                                  @NotNull String sender) {
        List<PublishMessage> messages = request.getMessages();
        // Messages are changed in place, in list order, so two messages with the same sequence key
        // get values from two separate nextValue calls, the earlier message first. An empty list
        // skips the loop and still schedules an insert with no messages.
        for (PublishMessage message : messages) {
            long sequence = this.sequenceCounter.nextValue(message.getSequenceKey(), 1L);
            message.setSequenceCounter(sequenceCounter);
            message.setSequence(sequence);
        }
        // The store's own future is returned directly, so the outcome of the insert reaches the
        // caller of handleRequest as the store reports it.
        return this.messageStore
                .scheduleInsertAllWithMode(request.getQueueName(), request.getDurable(), messages, request.getExpiry(),
                        request.getReplicationMode(), request.getOrigin(), request.getPersistent());
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // A descriptor of any other type fails here with ClassCastException.
        return sendMessageList((QueueBatchedAddReplicationRequest) descriptor, from);
    }

    @NotNull
    @Override
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return sendMessageList((QueueBatchedAddReplicationRequest) request, from);
    }
}
