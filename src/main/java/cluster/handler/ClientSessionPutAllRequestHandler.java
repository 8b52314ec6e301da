/*
 * Stores a batch of replicated client sessions sent by another node. Each entry starts its own
 * putSession call, and the futures are collected in request order. FutureUtils.mergeAll combines
 * them into one future for the reply, which goes through sendResponseWithExecutor on the shared
 * executor injected at construction. An empty batch gives mergeAll an empty list.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.binding2.SharedExecutor;
import app.ext.ClientSessionPutAllRequest;
import app.ext.ClientSessionReplicationRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import futures.FutureUtils;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientSessionPutAllRequestHandler extends ResponseFutureHandler
        implements RequestHandler<ClientSessionPutAllRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionPutAllRequestHandler.class);

    private final ClientSessionStore service;
    private final ListeningExecutorService executor;

    @Inject
    ClientSessionPutAllRequestHandler(final ClientSessionStore service,
                                      @SharedExecutor final ListeningExecutorService executor) {
        this.service = service;
        this.executor = executor;
    }

    @Override
    public void handle(@NotNull final ClientSessionPutAllRequest request,
                       @NotNull final RequestResponse response,
                       @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received client session put all request from node {}.", fromNode);

        // ImmutableList.Builder keeps insertion order. Two entries for the same client id are each
        // stored with their own timestamp and version, since nothing here removes duplicates.
        final ImmutableList.Builder<ListenableFuture<?>> futures = ImmutableList.builder();

        // Each put is started without waiting for the previous one, so the loop only launches work
        // and returns quickly for large batches.
        for (final ClientSessionReplicationRequest replicationRequest : request.getSessions()) {
            futures.add(service.putSession(replicationRequest.getClientId(),
                    replicationRequest.getAttributeValue(),
                    replicationRequest.getTimestamp(),
                    replicationRequest.getVersion()));
        }

        // The reply depends on the merged future, so it reflects all puts in the batch rather than
        // the first or last one.
        sendResponseWithExecutor(FutureUtils.mergeAll(futures.build()), response, request.getRequestName(), executor);
    }

}
