/*
 * Stores every group carried by a replicate-all request and answers the sending node once all of
 * those stores have finished. handle checks its arguments, starts one createGroup call on the
 * queue store per group without waiting on any of them, joins the resulting futures into one with
 * FutureUtils.allAsVoid, and hands that combined future to the inherited sendResponse together
 * with the injected executor.
 */
package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.Group;
import app.clientqueue.QueueStore;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;

import cluster.handler.ClientSessionPutAllRequestHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import messaging.RequestResponse;

import org.slf4j.LoggerFactory;

import queue.QueueReplicateAllRequest;

import app.binding2.SharedExecutor;

import futures.FutureUtils;

/**
 * Handle {@link QueueReplicateAllRequest} class.
 *
 */

public class QueuePutAllReceiver extends ResponseFutureHandler implements RequestHandler<QueueReplicateAllRequest> {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger( ClientSessionPutAllRequestHandler.class );

    @NotNull
    private final QueueStore service;

    /**
     * Used only as the executor passed to sendResponse when the reply is sent.
     */
    @NotNull
    private final ListeningExecutorService executor;

    /**
     * Creates an {@link QueuePutAllReceiver}.
     *
     * @param service the persistence store
     * @param executor the request executor
     */
    @Inject
    QueuePutAllReceiver(
        @NotNull final QueueStore service,
        @SharedExecutor
        @NotNull final ListeningExecutorService executor
    ) {
        this.service = service;
        this.executor = executor;
    }

    // ------------------------------------------------------------------------
    // Public
    // ------------------------------------------------------------------------

    @Override
    public void handle(
        @NotNull final QueueReplicateAllRequest request,
        @NotNull final RequestResponse response,
        @NotNull final String senderNodeId
    ) {
        // These checks throw NullPointerException before any createGroup call, so a rejected call
        // stores nothing and sends no reply.
        Preconditions.checkNotNull( request, "Request must not be null" );
        Preconditions.checkNotNull( response, "Response must not be null" );
        Preconditions.checkNotNull( senderNodeId, "Sender must not be null" );

        logger.trace( "Received client queue put all request from node {}.", senderNodeId );

        // persist value
        final ImmutableList.Builder<ListenableFuture<?>> builder = ImmutableList.builder();
        // Calls are started in the order of getQueueEntries, and the loop does not wait for any of
        // them to finish.
        for ( final Group group : request.getQueueEntries() ) {
            // The group's name, sealed flag, entries, type and finished flag are passed through as
            // they are.
            ListenableFuture<?> result = service.createGroup(
                group.getName(),
                group.isSealed(),
                group.getEntries(),
                group.getType(),
                group.isFinished()
            );
            // The response waits on every future collected here, so each group's store has to
            // finish before the sender gets a reply.
            builder.add( result );
        }

        // send response once every group is stored
        sendResponse( FutureUtils.allAsVoid( builder.build() ), response, senderNodeId, executor );
    }
}
