/*
 * Applies a batch of replicated attribute entries and answers the sender once. Each entry in the
 * batch starts its own write with its key, timestamp and vector clock. The resulting futures are
 * joined into one combined future. The response callback then runs on the shared executor: success
 * sends an empty reply, because a Void result is always null, and failure sends FAILED.
 */
package app.handlers;

import annotations.NotNull;
import app.binding2.SharedExecutor;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.holder.AttributeReplicationRequest;
import app.holder.ReadResult;
import app.keyindex.AttributeStore;
import messaging.RequestResponse;
import futures.FutureUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each attribute set in a ReadResult batch and sends a single empty reply once every
 * write is done.
 */
@LazySingleton
public class AttributeReplicationBatchHandler extends ResponseFutureHandler implements RequestHandler<ReadResult> {

    private static final Logger logger = LoggerFactory.getLogger(AttributeReplicationBatchHandler.class);

    private final AttributeStore store;
    /**
     * Shared executor that runs the response callback, so sending the reply does not happen on the
     * thread that completes the last write.
     */
    private final ListeningExecutorService executor;

    @Inject
    AttributeReplicationBatchHandler(final AttributeStore store,
                                     @SharedExecutor final ListeningExecutorService executor) {
        this.store = store;
        this.executor = executor;
    }

    @Override
    public void handle(final @NotNull ReadResult request,
                                              final @NotNull RequestResponse response,
                                              final @NotNull String sender) {

        // Null arguments fail fast with NullPointerException before anything is logged or written.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        logger.trace("received AttributeReplicationBatchedRequest from node {}.", sender);

        final ImmutableList<AttributeReplicationRequest> messages = request.getRequests();

        final ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

        // Every write is started before any result is awaited.
        for(AttributeReplicationRequest message : messages){
            // All writes are started before any result is awaited, so they may run concurrently.
            // If writeEntry throws synchronously, handle exits before any reply is sent.
            final ListenableFuture<Void> future = store.writeEntry(message.getKey(),
                    message.getTimestamp(),
                    message.getVectorClock());
            futureBuilder.add(future);
        }

        // The combined future fails if any single write fails. That reaches onFailure, which logs
        // the error and sends FAILED for the whole batch.
        final ListenableFuture<Void> future = FutureUtils.allAsList(futureBuilder.build());
        // The request name becomes the log context if the combined future fails or sending the
        // reply throws.
        sendResponseWithExecutor(future, response, request.getRequestName(), executor);
    }


}
