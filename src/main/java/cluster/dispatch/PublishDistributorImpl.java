/*
 * Delivers publishes to clients over the cluster channel. It looks up the node for each client
 * through ClientSessionStore. A single publish becomes one ClusterPublishRequest, and many
 * publishes become one BatchedPublishRequest per node. Replies are wrapped as PublishResult
 * together with the node id they were sent to. If collecting the batched requests fails, every
 * client is republished one by one, and that path completes with an empty map.
 */
package cluster.dispatch;

import static com.google.common.base.Preconditions.checkNotNull;

import futures.FutureUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ClientSessionStore;

import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;

import mapping.PublishCallbackMapper;
import mapping.ResultMapper;

import delivery.ClientPublishResult;
import delivery.PublishResult;

import publish.PublishMessage;

import routing.PublishItem;
import subscriber.QosCalculator;

import channel.Channel2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

@LazySingleton
public class PublishDistributorImpl implements PublishDistributor {

    /**
     * This priority is given to PublishCallbackMapper for publishToClient and for the fallback
     * path.
     */
    public static final int DEFAULT_PRIORITY = 1;
    private final Channel2 messageDispatcher;
    private final ClientSessionStore clientIdResolver;

    @Inject
    PublishDistributorImpl(final Channel2 messageDispatcher, final ClientSessionStore clientIdResolver) {
        this.messageDispatcher = messageDispatcher;
        this.clientIdResolver = clientIdResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<PublishResult> publishToClient(
            @NotNull final PublishMessage publishMessage,
            @NotNull final String clientId,
            final int qos,
            final boolean retain,
            final boolean retainAsPublished,
            final boolean messageExpiryInterval,
            final boolean willMessage,
            final List<Integer> subscriptionIdentifiers,
            final Executor executor) {

        checkNotNull(publishMessage, "Publish must not be null");
        checkNotNull(clientId, "Client id must not be null");
        checkNotNull(executor, "Executor must not be null");

        final SettableFuture<PublishResult> result = SettableFuture.create();
        // The node is looked up once, so the request goes to the same node that is recorded in the
        // returned PublishResult.
        final String internalClientId = clientIdResolver.getNodeForClient(clientId);

        final ListenableFuture<ClientPublishResult> internalResult =
                publishInternal(publishMessage, qos, clientId, internalClientId, retain, retainAsPublished, messageExpiryInterval, DEFAULT_PRIORITY, willMessage, subscriptionIdentifiers);

        // The direct executor completes result on whichever thread finishes internalResult.
        // Failures pass through unchanged.
        Futures.addCallback(internalResult, new FutureCallback<>() {
            @Override
            public void onSuccess(@NotNull final ClientPublishResult res) {
                result.set(new PublishResult(res, internalClientId));
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Map<String, PublishResult>> publishToClients(
            @NotNull final PublishMessage publishMessage,
            @NotNull final Map<String, PublishItem> clients,
            final ExecutorService executorService) {

        checkNotNull(publishMessage, "Publish must not be null");
        checkNotNull(clients, "Clients must not be null");
        checkNotNull(executorService, "Executor service must not be null");

        final SettableFuture<Map<String, PublishResult>> result = SettableFuture.create();
        // The map is concurrent because the callbacks for different nodes fill it.
        final ConcurrentHashMap<String, PublishResult> resultMap = new ConcurrentHashMap<>();

        //create mapping of node to client ids: <NodeId -> <ClientIds>>
        final Map<String, Set<String>> nodeToClient = clientIdResolver.groupClientsByNode(ImmutableSet.copyOf(clients.keySet()));

        // Each node's reply future is paired with a callback that copies its per-client results
        // into resultMap. Resolving these pairs is left to FutureUtils.resolveCallbacks.
        final Map<ListenableFuture<Map<String, ClientPublishResult>>, FutureUtils.Callback<Map<String, ClientPublishResult>>> pendingFutures = new ConcurrentHashMap<>();

        final ImmutableList.Builder<ListenableFuture<Void>> allRequestsBuilder = ImmutableList.builder();

        // For example, nodes A {c1, c2} and B {c3} give two batched requests. The results then
        // read c1 and c2 tagged A, and c3 tagged B.
        for (Entry<String, Set<String>> nodeClients : nodeToClient.entrySet()) {
            final String receiverId = nodeClients.getKey();
            // Each request future is completed right after its send is issued, so it marks only
            // that the request went out. Replies are awaited through pendingFutures.
            final SettableFuture<Void> requestFuture = SettableFuture.create();
            allRequestsBuilder.add(requestFuture);

            final List<PublishItem> publishItems = new ArrayList<>(nodeClients.getValue().size());
            nodeClients.getValue().forEach(clientId -> {
                final PublishItem publishItem = clients.get(clientId);
                // Client ids come from the keys of clients. The calculated byte is stored in the
                // rebuilt item next to the client's qos and subscription identifiers.
                final byte qosCalc = QosCalculator.calculate(false, publishItem.isWillMessage(), publishItem.getOptions());
                // publish items with common parameters
                publishItems.add(new PublishItem(clientId, publishItem.getQos(), qosCalc, null, publishItem.getSubscriptionIdentifiers(), null));
            });
            final BatchedPublishRequest batchedPublishRequest = new BatchedPublishRequest(publishMessage, publishItems);
            // The raw Map reply is converted into typed per-client results by ResultMapper.
            final ListenableFuture<Map<String, ClientPublishResult>> mapFuture = messageDispatcher
                    .send(batchedPublishRequest, receiverId, Map.class).map(new ResultMapper());
            pendingFutures.put(mapFuture, map -> {
                for (Entry<String, ClientPublishResult> publishResultEntry : map.entrySet()) {
                    final String clientId = publishResultEntry.getKey();
                    final ClientPublishResult publishResult = publishResultEntry.getValue();
                    resultMap.put(clientId, new PublishResult(publishResult, receiverId));
                }
            });
            requestFuture.set(null);
        }
        // The merged future covers only the request futures, not the replies.
        final ListenableFuture<Void> collectedFuture = FutureUtils.mergeVoidFutures(allRequestsBuilder.build());

        // Both outcomes run on the caller's executorService. Success resolves the replies into
        // result, and failure falls back to per-client publishing.
        Futures.addCallback(collectedFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(final Void aVoid) {
                FutureUtils.resolveCallbacks(pendingFutures, resultMap, result, executorService);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                fallbackPublish(clients, publishMessage, result, executorService);
            }
        }, executorService);

        return result;

    }

    /**
     * Each client is sent its own request with retain, retainAsPublished and messageExpiryInterval
     * all false and the default priority. The node is looked up again for each client. The result
     * future gets an empty map on success, or the merged failure.
     */
    private void fallbackPublish(@NotNull final Map<String, PublishItem> clients,
                                 @NotNull final PublishMessage publishMessage,
                                 final SettableFuture<Map<String, PublishResult>> resultFuture,
                                 final ExecutorService executorService
    ) {
        final ImmutableList.Builder<ListenableFuture<ClientPublishResult>> futures = ImmutableList.builder();

        clients.forEach((clientId, item) ->
                futures.add(publishToSingleClient(publishMessage, clientId, item.getQos(), false, false, false, DEFAULT_PRIORITY, item.isWillMessage(), item.getSubscriptionIdentifiers()))
        );
        final ListenableFuture<Void> collectedFuted = FutureUtils.mergeFutures(futures.build());

        Futures.addCallback(collectedFuted, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Void input) {
                // the individual results are not collected on this path
                resultFuture.set(new HashMap<>());
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                resultFuture.setException(t);
            }
        }, executorService);

    }

    /**
     * Resolves the client's node and delegates to publishInternal. Unlike publishToClient, the
     * result is not tagged with the node id.
     */
    public ListenableFuture<ClientPublishResult> publishToSingleClient(final PublishMessage publishMessage,
                                                                       final String clientId,
                                                                       final int qos,
                                                                       final boolean retain,
                                                                       final boolean retainAsPublished,
                                                                       final boolean messageExpiryInterval,
                                                                       final int priority,
                                                                       final boolean willMessage,
                                                                       final List<Integer> subscriptionIdentifiers) {

        return publishInternal(publishMessage, qos, clientId, clientIdResolver.getNodeForClient(clientId), retain, retainAsPublished, messageExpiryInterval, priority, willMessage, subscriptionIdentifiers);
    }

    /**
     * Builds one ClusterPublishRequest addressed to the given node. The reply is mapped through
     * PublishCallbackMapper with this distributor and the priority.
     */
    @NotNull
    private ListenableFuture<ClientPublishResult> publishInternal(
            @NotNull final PublishMessage publishMessage,
            final int qos,
            @NotNull final String clientId,
            @NotNull final String internalClientId,
            final boolean retain,
            final boolean retainAsPublished,
            final boolean messageExpiryInterval,
            final int priority,
            final boolean willMessage,
            @Nullable final List<Integer> subscriptionIdentifiers) {
        // The identifiers are copied into an immutable list; a null list stays null rather than
        // becoming empty.
        final ImmutableList<Integer> immutableSubscriptionIdentifiers =
                (subscriptionIdentifiers != null) ? ImmutableList.copyOf(subscriptionIdentifiers) : null;

        final ClusterPublishRequest clusterPublishRequest =
                new ClusterPublishRequest(
                        publishMessage,
                        qos,
                        clientId,
                        retain,
                        retainAsPublished,
                        messageExpiryInterval,
                        willMessage,
                        immutableSubscriptionIdentifiers);

        return messageDispatcher.send(clusterPublishRequest, internalClientId, ClientPublishResult.class)
                .map(new PublishCallbackMapper(this, priority));
    }

}
