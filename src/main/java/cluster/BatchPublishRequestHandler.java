/*
 * Splits a batched publish request into one cluster publish request per item, dispatches each
 * through the message handler with this node's id as sender, and answers the requester once with a
 * map from client id to publish result. Each item gets its own SettableFuture, which is handed to
 * the item's FutureRequestResponse, and a PendingResultCallback registered against that future
 * that writes the item's result into one shared concurrent map. FutureUtils.collect is given the
 * pending callbacks, the shared map and a single future for the whole batch. BatchPublishCallback
 * then sends the map on success or turns the failure into a status.
 */
package cluster;

import annotations.NotNull;
import annotations.Nullable;

import routing.PublishItem;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.Provider;

import app.dispatch.MessageHandler;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;

import errors.ErrorReporter;

import exceptions.ClusterException;

import futures.BatchedException;
import futures.FutureUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cluster.dispatch.NodeIdentity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;

import responses.FutureRequestResponse;
import messaging.MessageStatus;
import messaging.RequestResponse;

import delivery.ClientPublishResult;

public class BatchPublishRequestHandler extends ResponseFutureHandler
        implements RequestHandler<BatchedPublishRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchPublishRequestHandler.class);

    // A provider: the dispatcher's registry builds this handler while the dispatcher is built.
    private final Provider<MessageHandler> messageHandler;
    /**
     * Its node id is passed as the sender of every dispatched item, not the id of the node that
     * sent the batch.
     */
    private final NodeIdentity nodeIdentity;

    @Inject
    public BatchPublishRequestHandler(Provider<MessageHandler> messageHandler, NodeIdentity nodeIdentity) {
        this.messageHandler = messageHandler;
        this.nodeIdentity = nodeIdentity;
    }

    @Override
    public void handle(
            final @NotNull BatchedPublishRequest request,
            final @NotNull RequestResponse response,
            final @NotNull String fromNodeId) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNodeId, "Sender must not be null");

        // Shared by every item's callback and keyed by client id, so two items for the same client
        // leave only the result stored last.
        final ConcurrentHashMap<String, ClientPublishResult> results = new ConcurrentHashMap<>();
        // Keyed by each item's result future, so every future has exactly one callback that
        // records its result.
        final Map<ListenableFuture<ClientPublishResult>, FutureUtils.Callback> pendingCallbacks =
                new ConcurrentHashMap<>();

        for (PublishItem publishItem : request.getPublishes()) {

            final int topic = publishItem.getPacketId();
            final String clientId = publishItem.getClientId();

            final SettableFuture<ClientPublishResult> resultFuture = SettableFuture.create();
            final SettableFuture<Void> pendingResultFuture = SettableFuture.create();

            pendingCallbacks.put(resultFuture,
                    new PendingResultCallback(clientId, results, pendingResultFuture));

            final ClusterPublishRequest publishRequest =
                    new ClusterPublishRequest(request.getMessage(), topic, clientId, false, false, false,
                            publishItem.isWillMessage(),
                            ImmutableList.copyOf(publishItem.getSubscriptionIdentifiers()));
            // The item's result future reaches the dispatched handler only through this response
            // object.
            final FutureRequestResponse requestResponse = new FutureRequestResponse<>(resultFuture, publishRequest);

            // The provider is asked for the message handler once per item, at dispatch time rather
            // than at construction.
            messageHandler.get().dispatch(publishRequest, requestResponse, nodeIdentity.getNodeId());
        }

        // Completes with the shared results map once collect has handled the item futures; its
        // failure carries the exception passed to BatchPublishCallback.
        final SettableFuture<Map<String, ClientPublishResult>> allFuture = SettableFuture.create();
        FutureUtils.collect(pendingCallbacks, results, allFuture);

        FutureUtils.addCallback(allFuture, new BatchPublishCallback(response));
    }

    /**
     * Records one item's result in the shared map under that item's client id, then completes the
     * item's own Void future.
     */
    private static class PendingResultCallback implements FutureUtils.Callback {
        final String clientId;
        final Map<String, ClientPublishResult> resultMap;
        final SettableFuture<Void> resultFuture;

        private PendingResultCallback(
                final String clientId,
                final Map<String, ClientPublishResult> resultMap,
                final SettableFuture<Void> resultFuture) {
            this.clientId = clientId;
            this.resultMap = resultMap;
            this.resultFuture = resultFuture;
        }

        public void storeResult(final ClientPublishResult result) {
            resultMap.put(clientId, result);
            resultFuture.set(null);
        }

        @Override
        public void function(final Object result) {
            // The callback interface passes an Object, so the cast expects each item future to
            // complete with a ClientPublishResult; any other type throws ClassCastException here.
            storeResult((ClientPublishResult) result);
        }
    }

    @VisibleForTesting
    static class BatchPublishCallback implements FutureCallback<Map<String, ClientPublishResult>> {

        private final RequestResponse response;

        public BatchPublishCallback(final RequestResponse response) {
            this.response = response;
        }

        @Override
        public void onSuccess(@Nullable final Map<String, ClientPublishResult> result) {
            response.sendResponse(result);
        }

        /**
         * A ClusterException maps straight to its status, or to FAILED with a report when it has
         * none. A BatchedException yields one common status only when its first exception is a
         * ClusterException with a status and every later one has the same class and maps to the
         * same status. For example, two exceptions of one class that both map to NOT_RESPONSIBLE
         * send NOT_RESPONSIBLE, while a mix of classes sends FAILED.
         */
        @Override
        public void onFailure(final Throwable t) {
            if (t instanceof ClusterException) {
                final MessageStatus status = MessageStatus.fromException((ClusterException) t);
                if (status != null) {
                    response.sendStatus(status);
                    return;
                }
                response.sendStatus(MessageStatus.FAILED);
                ErrorReporter.report("Exception while handling batched publish request.", t);
                return;
            } else if (t instanceof BatchedException) {
                final BatchedException tt = (BatchedException) t;
                final Iterator<Throwable> iterator = tt.getExceptions().iterator();
                final Throwable firstT = iterator.next();
                if (firstT instanceof ClusterException) {
                    final MessageStatus status = MessageStatus.fromException((ClusterException) firstT);
                    if (status == null) {
                        response.sendStatus(MessageStatus.FAILED);
                        ErrorReporter.report("Exception while handling batched publish request.", firstT);
                        return;
                    }
                    final Class<? extends Throwable> firstClass = firstT.getClass();
                    while (iterator.hasNext()) {
                        Throwable nextT = iterator.next();
                        // The cast of nextT is sound because the class check runs first and firstT
                        // is already known to be a ClusterException.
                        if (!firstClass.equals(nextT.getClass())
                                || status != MessageStatus.fromException((ClusterException) nextT)) {
                            response.sendStatus(MessageStatus.FAILED);
                            LOG.error("Got different Exceptions in BatchedException", tt);
                            ErrorReporter.report("Exception while handling batched publish request.", nextT);
                            return;
                        }
                    }
                    response.sendStatus(status);
                    return;
                }
            }
            // Reached for any other throwable, and for a BatchedException whose first exception is
            // not a ClusterException.
            response.sendStatus(MessageStatus.FAILED);
            ErrorReporter.report("Exception while handling batched publish request.", t);
        }
    }
}
