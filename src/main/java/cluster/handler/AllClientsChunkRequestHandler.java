/*
 * Answers a cluster request for one chunk of client sessions. The session store is asked for the
 * chunk described by the request's session info. When that future completes, its sessions are
 * wrapped in a ClientSessionChunk, and the resulting future goes to the inherited
 * sendResponseWithExecutor. Both the transform and the response step use the direct executor, so
 * they run on whichever thread completes the store future. An exception thrown while the chain is
 * being built is logged and answered with FAILED.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.AllClientSessionsChunkRequest;
import app.ext.ClientSessionChunk;
import messaging.MessageStatus;
import messaging.RequestResponse;
import annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AllClientsChunkRequestHandler extends ResponseFutureHandler implements RequestHandler<AllClientSessionsChunkRequest> {

    private static final Logger log = LoggerFactory.getLogger(AllClientsChunkRequestHandler.class);

    @NotNull
    private final ClientSessionStore service;

    @Inject
    AllClientsChunkRequestHandler(@NotNull final ClientSessionStore service) {
        this.service = service;
    }

    @Override
    public void handle(@NotNull final AllClientSessionsChunkRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received all clients chunk request from {}", fromNode);

        //request client sessions
        final var sessionsFuture = service.getChunk(request.getSessionInfo());

        try {
            final ListenableFuture<ClientSessionChunk> chunkFuture =
                    Futures.transform(sessionsFuture,
                            result -> {
                                // The store result must be non-null. A null result completes
                                // chunkFuture with a NullPointerException rather than producing an
                                // empty chunk.
                                checkNotNull(result, "result cannot be null");
                                return new ClientSessionChunk(result.getSessions());
                            },
                            MoreExecutors.directExecutor());

            // The request name is passed along with the future so the reply can be tied to the
            // request.
            sendResponseWithExecutor(chunkFuture, response, request.getRequestName(), MoreExecutors.directExecutor());
        } catch (final Throwable t) {
            log.error("Exceptions while handling all clients chunk request.", t);
            // Only synchronous throws from getChunk, transform or sendResponseWithExecutor reach
            // this block. A store future that fails later completes normally as a failed future
            // and is not caught here.
            response.send(MessageStatus.FAILED);
        }
    }
}
