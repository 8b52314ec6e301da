/*
 * Runs message-flow operations asynchronously by submitting each MessageFlowStore call to the
 * bucket executor for the topic's key, passing the store the bucket index the task receives.
 * Cluster operations first map the topic to an id with topicNormalizer and compare it with the
 * local node id. For other ids they check the remote node through versionChecker before sending a
 * request with clusterInfo. Steps are chained with Guava transforms on the direct executor, so
 * each continuation runs on the thread that completes the previous future.
 */
package flowcontrol;

import app.kind.BucketedCache;
import app.kind.NodeStateStore;

import futures.FutureUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

import message.flow.FlowFetchRequest;
import message.flow.IncomingMessageFlowPutRequest;

import callbacks.PutCallback;
import callbacks.QueryCallback;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import channel.Channel2;

import app.binding.SharedSubscriptionManager;

import scope.ClientScope;

import buckets.BucketCoordinator;
import buckets.BucketExecutor;
import export.ExportSink;

import annotations.NotNull;

@LazySingleton
public class DefaultAsyncMessageFlow implements AsyncMessageFlow {

    /**
     * Passed to compareValuesAsync before each cluster request; a negative comparison result makes
     * syncTopicAsync skip the send and fetchPacketIdsAsync return an empty set.
     */
    private static final String SCHEMA_VERSION = "4.2.0";
    @NotNull
    private final MessageFlowStore store;
    @NotNull
    private final ClientScope topicNormalizer;
    /**
     * Used only to build the ExportSink that filterAsync passes to the store as its topic matcher.
     */
    @NotNull
    private final ClientScope fetcher;
    @NotNull
    private final Channel2 clusterInfo;
    @NotNull
    private final BucketCoordinator bucketProvider;
    @NotNull
    private final BucketExecutor bucketExecutor;
    @NotNull
    private final SharedSubscriptionManager sharedSubscriptions;

    @NotNull
    private final NodeStateStore versionChecker;

    @Inject
    DefaultAsyncMessageFlow(
            @NotNull final MessageFlowStore store,
            @Qualifier @NotNull final ClientScope topicNormalizer,
            @DirectPool @NotNull final ClientScope fetcher,
            @NotNull final Channel2 clusterInfo,
            @NotNull final BucketCoordinator bucketProvider,
            @NotNull final SharedSubscriptionManager sharedSubscriptions,
            @NotNull final NodeStateStore versionChecker) {
        this.store = store;
        this.topicNormalizer = topicNormalizer;
        this.fetcher = fetcher;
        this.clusterInfo = clusterInfo;
        this.bucketProvider = bucketProvider;
        // The executor is taken once, so every bucket task of this instance goes through it;
        // bucketProvider is still kept for executorFor, which supplies the executor for cluster
        // sends.
        this.bucketExecutor = bucketProvider.getExecutor();
        this.sharedSubscriptions = sharedSubscriptions;
        this.versionChecker = versionChecker;
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> addAsync(@NotNull String topic, int packetId) {
        // The lambda's first argument is the bucket index the store acts on; store.add's Boolean
        // becomes the future's value, false when the entry already existed.
        return bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> store.add(topic, packetId, i));
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> removeAsync(@NotNull String topic, int packetId) {
        return bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> store.remove(topic, packetId, i));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeTopicAsync(@NotNull String topic) {
        return bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> {
            store.removeTopic(topic, i);
            return null;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Void> syncTopicAsync(@NotNull final String topic) {

        // normalize the topic to get clientId
        String clientId = topicNormalizer.normalize(topic);

        // check if the message flow resides locally
        if (clusterInfo.getLocalNodeId().equals(clientId)) {
            // A topic whose normalized id equals the local node id is already in place, so nothing
            // is sent or removed.
            return Futures.immediateFuture(null);
        }

        // First check if the remote node can handle the request

        // remove all packetIds regardless if we delegate to the node or not
        return Futures.transformAsync(
                Futures.transformAsync(versionChecker.compareValuesAsync(clientId, SCHEMA_VERSION), remoteVersion -> {
                    // A negative comparison skips the send but still completes normally, so the
                    // outer step still removes the local entries. Otherwise the ids are read in a
                    // bucket task and sent to clientId inside a TopicSubscription, on the topic's
                    // executor.
                    if (remoteVersion < 0) {
                        // remote node cannot handle the request
                        return Futures.immediateFuture(null);
                    }

                    // find all packets currently stored for the topic
                    return Futures.transformAsync(
                            bucketExecutor.executeForKey(topic, (i, bucketIndices, key) ->
                                    store.getPacketIds(topic, i)),
                            tuple -> clusterInfo.send(new IncomingMessageFlowPutRequest(new TopicSubscription(topic, tuple)),
                                    clientId, Void.class, bucketProvider.executorFor(topic)).execute(new PutCallback(this)),
                            MoreExecutors.directExecutor());
                }, MoreExecutors.directExecutor()),
                result -> bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> {
                    // Runs only after the inner future succeeds; if the version check or the send
                    // fails, transformAsync passes that failure on and the local entries are kept.
                    store.removeTopic(topic, i);
                    return null;
                }),
                MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<Void> putPacketIdsAsync(@NotNull String topic, @NotNull ImmutableSet<Integer> packetIds) {
        return bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> {
            store.putPacketIds(topic, packetIds, i);
            return null;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Void> replaceTopicAsync(@NotNull String topic) {

        // normalize the topic to get client id
        String clientId = topicNormalizer.normalize(topic);

        // check if the message flow resides locally
        if (clusterInfo.getLocalNodeId().equals(clientId)) {
            // Same local check as syncTopicAsync: a local topic is left unchanged.
            return Futures.immediateFuture(null);
        }

        // find the packet ids currently stored in the topic
        ListenableFuture<ImmutableSet<Integer>> transform = Futures.transform(
                fetchPacketIdsAsync(topic),
                PacketIdSet::getPacketIds,
                MoreExecutors.directExecutor());

        // The fetched set replaces the topic's local entries. When the comparison is negative the
        // fetch yields an empty set, so local ids {1, 2} become {}.
        return Futures.transformAsync(
                transform,
                tuple -> bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> {
                    store.putPacketIds(topic, tuple, i);
                    return null;
                }),
                MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<PacketIdSet> fetchPacketIdsAsync(@NotNull String topic) {

        // normalize the topic to get client id
        String clientId = topicNormalizer.normalize(topic);

        // First check if the remote node can handle the request
        return Futures.transformAsync(
                versionChecker.compareValuesAsync(clientId, SCHEMA_VERSION),
                remoteVersion -> {
                    // An empty PacketIdSet here cannot be told apart from a remote topic that has
                    // no ids. Otherwise the FlowFetchRequest goes to clientId and the reply is
                    // read as a PacketIdSet.
                    if (remoteVersion < 0) {
                        // remote node cannot handle the request, treat as if no data is present
                        return Futures.immediateFuture(new PacketIdSet(ImmutableSet.of()));
                    }

                    // forward the request to the cluster
                    return clusterInfo.send(
                            new FlowFetchRequest(topic),
                            clientId,
                            PacketIdSet.class,
                            bucketProvider.executorFor(topic)).execute(new QueryCallback(this));
                },
                MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<Integer>> takePacketIdsAsync(@NotNull String topic) {
        // Reading and removing happen one after the other in the same bucket task; a topic with no
        // entries yields an empty set.
        return bucketExecutor.executeForKey(topic, (i, bucketIndices, key) -> {
            ImmutableSet<Integer> result = store.getPacketIds(topic, i);
            store.removeTopic(topic, i);
            return result;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<BucketedCache<ImmutableSet<TopicSubscription>>> filterAsync(@NotNull final BucketedCache<ImmutableSet<TopicSubscription>> topicCache, @NotNull final String clientId) {

        ExportSink callback = new ExportSink(fetcher, clientId);

        return Futures.transform(
                FutureUtils.<ImmutableSet<TopicSubscription>>merge(
                        Futures.allAsList(
                                bucketExecutor.executeForAll((i, bucketIndices, key) -> {
                                    // now fetch all topics that match the client id
                                    ImmutableSet.Builder<TopicSubscription> builder = ImmutableSet.builder();
                                    // Each task gets a group of bucket indices and reads one batch
                                    // per bucket with that bucket's cursor from topicCache;
                                    // fetchBatch moves the cursor on, so repeated calls page
                                    // through the store.
                                    for (Integer bucketIndex : bucketIndices) {
                                        builder.addAll(store.fetchBatch(
                                                callback,
                                                bucketIndex,
                                                topicCache.getBucket(bucketIndex)));
                                    }
                                    return builder.build();
                                })
                        ),
                        MoreExecutors.directExecutor()
                ),
                result -> {
                    // now update the cache with all the found contents that should be in the list of the cache
                    topicCache.setValue(ImmutableSet.copyOf(result));
                    // setValue replaces the cache value with this round's results. Because
                    // TopicSubscription equality uses only the topic, a topic found in two buckets
                    // appears once, keeping its first occurrence. The same cache is returned for
                    // the next call.
                    return topicCache;
                },
                MoreExecutors.directExecutor()
        );
    }

    /**
     * Each bucket task returns null; the futures are copied into a list and combined into one Void
     * future.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> pruneAsync() {

        // run the pruning on every bucket and combine the resulting futures
        return FutureUtils.combine(
                ImmutableList.copyOf(
                        bucketExecutor.executeForAll((i, bucketIndices, key) -> {

                            // clean up all packet ids that belong to a different node
                            for (Integer bucketIndex : bucketIndices) {
                                // A topic is removed only if its normalized id differs from the
                                // local node id and parseSharedFilter returns null, so a topic of
                                // another node is kept when it parses as a shared filter.
                                store.removeMatching(
                                        topic -> {
                                            // normalize the topic to get client id
                                            String clientId = topicNormalizer.normalize(topic);
                                            // remove the contents if the clientId does not match the local node and
                                            // it isn't shared by a shared subscription
                                            return !clusterInfo.getLocalNodeId().equals(clientId) &&
                                                    sharedSubscriptions.parseSharedFilter(topic) == null;
                                        }, bucketIndex);
                            }
                            // nothing interesting to return to the future
                            return null;
                        }))
        );
    }

    @Override
    public void clear() {
        // Runs directly on the calling thread rather than through the bucket executor, unlike the
        // other operations.
        store.clearAll();
    }
}
