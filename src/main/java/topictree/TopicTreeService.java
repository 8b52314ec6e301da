/*
 * Keeps a topic tree of subscriptions spread over cluster nodes, where each topic maps to a
 * segment key through SegmentKeys.segmentKeyOf and the configured distribution level. Writes are
 * either applied to the local `tree` and then replicated to the nodes that hold the segment (or to
 * every node for keys SegmentKeys.isLocal accepts), or sent as requests to the node resolveNode
 * picks for the key. Reads answer from the local tree when the local node is among the key's
 * nodes, and otherwise ask one selected node and merge its answer with local data. A chunked
 * cleanup, started by cleanupAsync, asks the client session store which topics are still active,
 * then removes or restores them in the tree one chunk after another. The `tree` field is the
 * shared state: request callbacks and the cleanup thread all read and change it.
 */
package topictree;

import app.binding.ClientSessionStore;
import app.binding.ResolvedSharedSubscription;
import app.config.ConfigReader;
import app.kind.NodeStateStore;
import app.topictree.TopicTreeAddRequest;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import messages.TopicTreeGetRequest;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberFilterResult;
import app.topictree.TopicTreeGetSubscriberFilterTask;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeGetSubscriberTopicResult;
import app.topictree.TopicTreeGetSubscriberTopicTask;
import messages.TopicTreeGetSubscriptionRequest;
import messages.TopicTreeGetSubscriptionsRequest;
import app.topictree.TopicTreeRemoveRequest;
import messages.TopicTreeRemoveSubscriptionRequest;
import app.topictree.TopicTreeReplicateAddRequest;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import app.topictree.TopicTreeSnapshot;

import futures.FutureUtils;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import cluster.subscriptions.TopicSubscription;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

import annotations.NotNull;
import annotations.Nullable;

import handlers.AddAckHandler;
import handlers.AddSubscriptionHandler;
import handlers.BatchedAddHandler;
import handlers.BatchedRemoveHandler;
import handlers.FetchSubscriptionsHandler;
import handlers.ForwardAddHandler;
import handlers.ForwardRemoveHandler;
import handlers.GetSubscribersHandler;
import handlers.GetSubscriptionHandler;
import handlers.RemoveAckHandler;
import handlers.RemoveSubscriptionHandler;

import subscription.Subscription;

import items.PublishItem;
import items.SubscriptionItem;
import filter.TopicFilter;

import tree.SubscriberFilter;
import tree.SubscriptionProvider;
import tree.SubscriptionTree;
import tree.SubscriptionTreeImpl;
import tree.TopicSegment;
import topics.TopicSegmentLookup;

import cursor.ClientCursor;
import tree.TopicTreeApi;

import errors.ErrorReporter;
import util.NamedThreadFactories;
import types.SetType;

import metrics.MetricsHolder;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import channel.Channel2;

import request.FlowDescriptor;
import request.RequestFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import common.AttributeScope;
import storage.BaseAttributeStore;
import buckets.BucketCoordinator;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Builds on BaseAttributeStore, whose inherited helpers (resolveNode, getNodesForKey, selectNode,
 * replicateToReplicas, replicaCount, bucketRouter) decide which cluster nodes hold a segment key.
 */
@LazySingleton
public class TopicTreeService extends BaseAttributeStore implements TopicTreeApi, SubscriptionProvider, TopicSegmentLookup {
    private static final Logger LOG = LoggerFactory.getLogger(TopicTreeService.class);

    /**
     * Passed to versionChecker.isReadyAsync before each filter-based lookup runs.
     */
    private final static String REQUIRED_VERSION = "4.2.0";

    /**
     * Used for both bucket-count arguments of SubscriptionTreeImpl.
     */
    private final static int DEFAULT_BUCKET_COUNT = 16;
    /**
     * Read once at construction and used for every segment key computed here, so changing it
     * changes which key, and therefore which node, a topic is routed to.
     */
    private final int distributionLevel;
    /**
     * Holds all local subscription and segment data; it is package-visible and not final, and is
     * marked for test access.
     */
    @VisibleForTesting
    @NotNull
    SubscriptionTree tree;

    /**
     * Transport for every cluster request, and also the source of the local node id, the request
     * timeout and the node list for a segment.
     */
    @NotNull
    private final Channel2 cluster;
    /**
     * Passed to takeTopicsToClean on each cleanup round, so it limits how many topics one
     * CleanupTask handles.
     */
    private final int cleanupChunkSize;

    /**
     * Resolved through get() inside every CleanupTask.run rather than once at construction.
     */
    @NotNull
    private final Provider<ClientSessionStore> persistenceProvider;
    /**
     * Runs on a single thread, so CleanupTask.run calls never overlap one another; the callbacks
     * that follow them may still run on the thread that completes the activity check.
     */
    @NotNull
    private final InstrumentedExecutorService cleanupExecutor;
    @NotNull
    private final BucketCoordinator clusterNodes;
    /**
     * Supplies the node ids used by replicateToAllNodes.
     */
    @NotNull
    private final ClientScope replicationProvider;
    /**
     * Gates getSubscribersByFilter and getTopicsByFilter; both wait for its readiness future
     * before doing anything else.
     */
    @NotNull
    private final NodeStateStore versionChecker;

    /**
     * Reads the distribution level before creating the tree because the tree takes it as an
     * argument; the tree also gets two metric counters and the default bucket count.
     */
    @Inject
    public TopicTreeService(
            final @Qualifier @NotNull ClientScope clusterConfig,
            final @NotNull Channel2 cluster,
            final @NotNull ClusterConfigProvider clusterConfigProvider,
            final @NotNull MetricsHolder metricsHolder,
            final @NotNull ConfigReader configReader,
            final @NotNull Provider<ClientSessionStore> clientSessionStoreProvider,
            final @NotNull NodeIdentity nodeIdentity,
            final @NotNull BucketCoordinator clusterNodes,
            final @DirectPool @NotNull ClientScope replicationProvider,
            final @NotNull NodeStateStore versionChecker) {

        // The replica count that the base class holds comes from the cluster configuration's
        // replication factor.
        super(clusterConfig, cluster, clusterConfigProvider.getClusterConfig().getReplicationFactor());

        distributionLevel = configReader.getInt("topic-tree.distribution-level");
        tree = new SubscriptionTreeImpl(DEFAULT_BUCKET_COUNT,DEFAULT_BUCKET_COUNT, metricsHolder.getCounter56(), metricsHolder.getCounter60(), distributionLevel);

        this.cluster = cluster;
        this.clusterNodes = clusterNodes;
        this.cleanupChunkSize = configReader.getInt("topic-tree.cleanup.chunk-size");
        this.replicationProvider = replicationProvider;
        this.versionChecker = versionChecker;

        final MetricRegistry metricRegistry = metricsHolder.getRegistry();
        this.persistenceProvider = clientSessionStoreProvider;

        // Puts the node id into the cleanup thread's name, so threads from different nodes can be
        // told apart.
        final ThreadFactory threadFactory = NamedThreadFactories.create("topic-tree-cleanup," + nodeIdentity.getId());
        // Wraps the single-thread executor so the metric registry records its activity under the
        // given name.
        this.cleanupExecutor = new InstrumentedExecutorService(Executors.newSingleThreadExecutor(threadFactory),
                metricRegistry,
                "com.hivemq.executor.topic-tree-cleanup");

    }

    /**
     * Routes through sendSubscriptionRequest with unsubscribe false and wraps the resulting
     * boolean together with the subscription and share name; any exception, including the null
     * checks, comes back as a failed future and is never thrown.
     */
    @Override
    @NotNull
    public ListenableFuture<TopicSubscription> addSubscription(final @NotNull String subscriberId, final @NotNull Subscription subscription, final byte qos, final @Nullable String shareName) {
        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(subscription, "Topic must not be null");

            return Futures.transformAsync(
                    sendSubscriptionRequest(subscriberId, subscription, SegmentKeys.segmentKeyOf(subscription.getTopic(), distributionLevel), false, qos, shareName),
                    added -> {
                        // The boolean is tree.add's result when the segment is handled here, or
                        // the remote response's isShared() when it is sent to another node.
                        return Futures.immediateFuture(new TopicSubscription(subscription, added, shareName));
                    }, MoreExecutors.directExecutor());
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Changes the local tree only; nothing is replicated or sent.
     */
    @Override
    public void addLocalSubscription(final @NotNull String subscriberId, final @NotNull Subscription subscription, final byte qos, final @NotNull String shareName) {
        tree.add(subscriberId, subscription, qos, shareName);
    }

    /**
     * Removal uses Subscription.forTopic for the topic and a qos of 0, which only fills the
     * add/remove request shape; the boolean from sendSubscriptionRequest is discarded by toVoid.
     */
    @Override
    public ListenableFuture<Void> removeSubscription(
            final @NotNull String subscriberId, final @NotNull String topic, final @Nullable String shareName) {

        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(topic, "Topic must not be null");

            final String key = SegmentKeys.segmentKeyOf(topic, distributionLevel);
            final Subscription subscription = Subscription.forTopic(topic);
            return FutureUtils.toVoid(sendSubscriptionRequest(subscriberId, subscription, key, true, (byte) 0, shareName));
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Splits the set by segment key: each subscription whose key SegmentKeys.isLocal accepts goes
     * through addSubscription on its own, while all others are grouped by owning node in
     * sendAddBatches.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(final @NotNull String subscriberId,
                                                                               final @NotNull Set<ResolvedSharedSubscription> sharedSubscriptions) {
        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(sharedSubscriptions, "Subscriptions must not be null");

            final ImmutableList.Builder<ListenableFuture<TopicSubscription>> localSubscriptionFutures = ImmutableList.builder();
            final List<ResolvedSharedSubscription> remoteSubscriptions = new ArrayList<>();
            for (ResolvedSharedSubscription s : sharedSubscriptions) {
                final String key = SegmentKeys.segmentKeyOf(s.getSubscription().getTopic(), distributionLevel);
                if (SegmentKeys.isLocal(key)) {
                    localSubscriptionFutures.add(addSubscription(subscriberId, s.getSubscription(), s.getQos(), s.getShareName()));
                } else {
                    remoteSubscriptions.add(s);
                }
            }

            // Called even with an empty remote list; allAsList of no futures completes at once
            // with an empty list, so an all-local or empty input still gives a result.
            final ListenableFuture<ImmutableList<TopicSubscription>> remoteSubscriptionFutures = sendAddBatches(subscriberId, remoteSubscriptions);
            final ListenableFuture<List<TopicSubscription>> localSubscriptionsResult = Futures.allAsList(localSubscriptionFutures.build());

            // whenAllComplete waits for both sides whatever their outcome, and then get() rethrows
            // a failure from either side as an ExecutionException, which fails the combined
            // future; successful results list local entries first, then remote ones.
            return Futures.whenAllComplete(localSubscriptionsResult, remoteSubscriptionFutures).call(new Callable<ImmutableList<TopicSubscription>>() {
                @Override
                public ImmutableList<TopicSubscription> call() throws InterruptedException, ExecutionException {

                    final ImmutableList.Builder<TopicSubscription> topicSubscriptionResult = ImmutableList.builder();

                    topicSubscriptionResult.addAll(localSubscriptionsResult.get());
                    topicSubscriptionResult.addAll(remoteSubscriptionFutures.get());


                    return topicSubscriptionResult.build();
                }
            }, MoreExecutors.directExecutor());
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Filters whose key SegmentKeys.isLocal accepts go through removeSubscription one at a time;
     * the returned future covers only the batched removals that sendRemoveBatches sends for the
     * rest.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeSubscriptions(@NotNull final String subscriberId, @NotNull final Set<TopicFilter> topicFilters) {
        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(topicFilters, "Subscriptions must not be null");

            final List<TopicFilter> remoteTopicFilters = new ArrayList<>();
            for (TopicFilter t : topicFilters) {
                final String key = SegmentKeys.segmentKeyOf(t.getTopic(), distributionLevel);
                if (SegmentKeys.isLocal(key)) {
                    removeSubscription(subscriberId, t.getTopic(), t.getShareName());
                } else {
                    // Copies only the topic and share name into a new TopicFilter for the batch.
                    remoteTopicFilters.add(new TopicFilter(t.getTopic(), t.getShareName()));
                }
            }

            return sendRemoveBatches(subscriberId, remoteTopicFilters);
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Removes from the local tree without checking which node owns the segment, then replicates
     * the same removals to the segment nodes.
     */
    @Override
    public @NotNull ListenableFuture<Void> removeSubscriptionList(final @NotNull String subscriberId, final @NotNull ImmutableList<TopicFilter> subscriptions) {
        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(subscriptions, "Subscriptions must not be null");

            // Local removal comes before replication, so the local tree has already changed even
            // if replication later fails.
            for (final TopicFilter subscription : subscriptions) {
                tree.remove(subscriberId, subscription.getTopic(), subscription.getShareName());
            }
            return replicateRemovals(subscriberId, subscriptions);
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Adds each subscription to the local tree, records tree.add's boolean per entry, and only
     * then replicates the additions.
     */
    @Override
    public @NotNull ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptionList(final @NotNull String subscriberId, final @NotNull ImmutableList<ResolvedSharedSubscription> subscriptions) {
        try {
            checkNotNull(subscriberId, "Subscriber must not be null");
            checkNotNull(subscriptions, "Subscriptions must not be null");

            final ImmutableList.Builder<TopicSubscription> topicSubscriptions = ImmutableList.builder();
            for (final ResolvedSharedSubscription s : subscriptions) {
                final boolean added = tree.add(subscriberId, s.getSubscription(), s.getQos(), s.getShareName());
                topicSubscriptions.add(new TopicSubscription(s.getSubscription(), added, s.getShareName()));
            }

            // whenAllComplete runs the callable whether or not replication succeeded, and the
            // callable never reads the replication future, so the list of local results is
            // returned even when replication fails.
            return Futures.whenAllComplete(replicateAdditions(subscriberId, subscriptions))
                    .call(topicSubscriptions::build, MoreExecutors.directExecutor());
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Changes the local tree only; nothing is replicated or sent.
     */
    @Override
    public void removeLocalSubscriptions(final @NotNull String subscriberId, final @NotNull ImmutableList<TopicFilter> topicFilters) {
        for (final TopicFilter subscription : topicFilters) {
            tree.remove(subscriberId, subscription.getTopic(), subscription.getShareName());
        }
    }

    /**
     * Changes the local tree only; nothing is replicated or sent.
     */
    @Override
    public void addLocalSubscriptions(final @NotNull String subscriberId, final @NotNull ImmutableList<ResolvedSharedSubscription> subscriptions) {
        for (final ResolvedSharedSubscription s : subscriptions) {
            tree.add(subscriberId, s.getSubscription(), s.getQos(), s.getShareName());
        }
    }

    /**
     * Groups the filters by each node that getNodesForSegment returns for the filter's key and
     * replica count, then sends one batched replicate-remove request per node. Example: if filter
     * a maps to [n1, n2] and b maps to [n2, n3], the result is n1:[a], n2:[a, b], n3:[b], so three
     * requests are sent.
     */
    @NotNull
    private ListenableFuture<Void> replicateRemovals(final @NotNull String subscriberId,
                                                     final ImmutableList<TopicFilter> topicFilterList) {

        final Map<String, List<TopicFilter>> nodeTopics = new HashMap<>();
        for (TopicFilter topicFilter : topicFilterList) {
            final String topicKey = computeTopicKey(topicFilter.getTopic());
            final List<String> nodes = cluster.getNodesForSegment(topicKey, replicaCount);
            for (final String node : nodes) {
                if (!nodeTopics.containsKey(node)) {
                    nodeTopics.put(node, new ArrayList<>());
                }
                nodeTopics.get(node).add(topicFilter);
            }
        }
        final ImmutableList.Builder<ListenableFuture<Void>> results = ImmutableList.builder();
        for (final Map.Entry<String, List<TopicFilter>> nodeTopicEntry : nodeTopics.entrySet()) {
            final TopicTreeReplicateBatchedRemoveRequest request =
                    new TopicTreeReplicateBatchedRemoveRequest(subscriberId, ImmutableList.copyOf(nodeTopicEntry.getValue()));
            // RemoveAckHandler is the handler attached to each per-node request; the futures from
            // all nodes are then combined into one.
            results.add(cluster.send(request, nodeTopicEntry.getKey(), Void.class).execute(new RemoveAckHandler(this)));
        }
        return FutureUtils.allAsVoid(results.build());
    }

    /**
     * Grouping works like replicateRemovals: a subscription goes into the batch of every node that
     * holds its segment, and each node gets one TopicTreeReplicateBatchedAddRequest.
     */
    @NotNull
    private ListenableFuture<Void> replicateAdditions(final @NotNull String subscriberId,
                                                      final ImmutableList<ResolvedSharedSubscription> subscriptions) {

        final Map<String, List<ResolvedSharedSubscription>> nodeTopics = new HashMap<>();
        for (final ResolvedSharedSubscription subscription : subscriptions) {
            final String topicKey = computeTopicKey(subscription.getSubscription().getTopic());
            final List<String> nodes = cluster.getNodesForSegment(topicKey, replicaCount);
            for (final String node : nodes) {
                if (!nodeTopics.containsKey(node)) {
                    nodeTopics.put(node, new ArrayList<>());
                }
                nodeTopics.get(node).add(subscription);
            }
        }

        final ImmutableList.Builder<ListenableFuture<Void>> results = ImmutableList.builder();
        for (final Map.Entry<String, List<ResolvedSharedSubscription>> nodeTopicEntry : nodeTopics.entrySet()) {
            final TopicTreeReplicateBatchedAddRequest request =
                    new TopicTreeReplicateBatchedAddRequest(subscriberId, ImmutableList.copyOf(nodeTopicEntry.getValue()));
            // AddAckHandler also receives the distribution level, unlike RemoveAckHandler.
            results.add(cluster.send(request, nodeTopicEntry.getKey(), Void.class).execute(new AddAckHandler(this, distributionLevel)));
        }
        return FutureUtils.allAsVoid(results.build());

    }

    /**
     * Returns the subscribers for the given topic from the local topic tree.
     *
     * @param topic Topic to match against subscriptions
     * @return all matching subscribers.
     */
    @NotNull
    @Override
    public ImmutableSet<PublishItem> getLocalSubscribers(final @NotNull String topic) {
        checkNotNull(topic, "Topic must not be null");
        // Passes false as matchTopic's flag, whereas the local path of sendGetRequest passes true.
        return tree.matchTopic(topic, false);
    }

    /**
     * Groups by the single owner node that resolveNode returns, not by replica set. The local
     * owner's group is added to the tree and replicated right away, and every other group is sent
     * to its owner as one TopicTreeBatchedAddRequest whose reply is a TopicTreeSnapshot.
     */
    private ListenableFuture<ImmutableList<TopicSubscription>> sendAddBatches(final @NotNull String subscriberId, final List<ResolvedSharedSubscription> sharedSubscriptions) {
        final Map<String, List<ResolvedSharedSubscription>> nodeSharedSubscriptions = new HashMap<>();
        for (ResolvedSharedSubscription s : sharedSubscriptions) {
            final String topicKey = computeTopicKey(s.getSubscription().getTopic());
            final String key = resolveNode(topicKey);
            if (!nodeSharedSubscriptions.containsKey(key)) {
                nodeSharedSubscriptions.put(key, new ArrayList<>());
            }
            nodeSharedSubscriptions.get(key).add(s);
        }

        final ImmutableList.Builder<TopicSubscription> localResults = ImmutableList.builder();
        final ImmutableList.Builder<ListenableFuture<Void>> localResultFutures = ImmutableList.builder();
        final ImmutableList.Builder<ListenableFuture<TopicTreeSnapshot>> remoteResultFutures = ImmutableList.builder();
        final String localNodeId = cluster.getLocalNodeId();
        // Local subscriptions are applied synchronously, before any remote batch is sent.
        if (nodeSharedSubscriptions.containsKey(localNodeId)) {
            final List<ResolvedSharedSubscription> localSubscriptions = nodeSharedSubscriptions.get(localNodeId);
            for (final ResolvedSharedSubscription subscription : localSubscriptions) {
                final boolean add =
                        tree.add(subscriberId, subscription.getSubscription(), subscription.getQos(), subscription.getShareName());
                localResults.add(new TopicSubscription(subscription.getSubscription(), add, subscription.getShareName()));
            }
            // Replication of the local group uses the replica nodes, via replicateAdditions.
            localResultFutures.add(replicateAdditions(subscriberId, ImmutableList.copyOf(localSubscriptions)));
        }

        // Iterates the full map again, so the local node's entry must be skipped to avoid sending
        // it a request as well.
        for (final Map.Entry<String, List<ResolvedSharedSubscription>> nodeSubs : nodeSharedSubscriptions.entrySet()) {
            if (nodeSubs.getKey().equals(localNodeId)) {
                //handled by the previous block
                continue;
            }
            LOG.trace("Send topic tree BATCHED ADD to {}", nodeSubs.getKey());
            final TopicTreeBatchedAddRequest request =
                    new TopicTreeBatchedAddRequest(subscriberId, ImmutableList.copyOf(nodeSubs.getValue()));
            remoteResultFutures.add(cluster.send(request, nodeSubs.getKey(), TopicTreeSnapshot.class)
                    .execute(new BatchedAddHandler(this)));
        }

        // The callable below never reads this future; waiting on it only delays the result until
        // local replication has finished, whatever its outcome.
        ListenableFuture<List<Void>> localResultsFuture = Futures.allAsList(localResultFutures.build());
        final ListenableFuture<List<TopicTreeSnapshot>> remoteResultsFuture = Futures.allAsList(remoteResultFutures.build());

        // Only remoteResultsFuture.get() can throw here, so a failed remote batch fails the whole
        // result.
        return Futures.whenAllComplete(localResultsFuture, remoteResultsFuture).call(new Callable<ImmutableList<TopicSubscription>>() {
                    @Override
                    public ImmutableList<TopicSubscription> call() throws InterruptedException, ExecutionException {
                        final ImmutableList.Builder<TopicSubscription> topicSubscriptionsBuilder = ImmutableList.builder();
                        topicSubscriptionsBuilder.addAll(localResults.build());
                        // Null snapshots add nothing; the entries of every other snapshot follow
                        // the local results in the list.
                        for (TopicTreeSnapshot snapshot : remoteResultsFuture.get()) {
                            if (snapshot != null) {
                                topicSubscriptionsBuilder.addAll(snapshot.getEntries());
                            }
                        }

                        return topicSubscriptionsBuilder.build();
                    }
                },
                MoreExecutors.directExecutor());
    }

    /**
     * Follows the same owner-based grouping as sendAddBatches. Local filters are removed from the
     * tree and their replication future joins the results, while other owners get one
     * TopicTreeBatchedRemoveRequest each; the returned future covers all of them.
     */
    @NotNull
    private ListenableFuture<Void> sendRemoveBatches(final @NotNull String subscriberId, final List<TopicFilter> topicFilters) {
        final Map<String, List<TopicFilter>> nodeSharedSubscriptions = new HashMap<>();
        for (TopicFilter topicFilter : topicFilters) {
            final String topicKey = computeTopicKey(topicFilter.getTopic());
            final String key = resolveNode(topicKey);
            if (!nodeSharedSubscriptions.containsKey(key)) {
                nodeSharedSubscriptions.put(key, new ArrayList<>());
            }
            nodeSharedSubscriptions.get(key).add(topicFilter);
        }

        final ImmutableList.Builder<ListenableFuture<Void>> results = ImmutableList.builder();
        final String localNodeId = cluster.getLocalNodeId();

        if (nodeSharedSubscriptions.containsKey(localNodeId)) {
            final List<TopicFilter> localSubscriptions = nodeSharedSubscriptions.get(localNodeId);
            for (final TopicFilter subscription : localSubscriptions) {
                tree.remove(subscriberId, subscription.getTopic(), subscription.getShareName());
            }
            results.add(replicateRemovals(subscriberId, ImmutableList.copyOf(localSubscriptions)));
        }

        for (final Map.Entry<String, List<TopicFilter>> nodeSubs : nodeSharedSubscriptions.entrySet()) {
            if (nodeSubs.getKey().equals(localNodeId)) {
                //handled by the previous block
                continue;
            }
            LOG.trace("Send topic tree BATCHED REMOVE to {}", nodeSubs.getKey());
            final TopicTreeBatchedRemoveRequest request =
                    new TopicTreeBatchedRemoveRequest(subscriberId, ImmutableList.copyOf(nodeSubs.getValue()));
            results.add(cluster.send(request, nodeSubs.getKey(), Void.class).execute(new BatchedRemoveHandler(this)));
        }

        return FutureUtils.allAsVoid(results.build());
    }

    /**
     * Adds or removes a subscription in the topic tree, locally or on the node that owns the segment.
     *
     * @param subscriberId  Subscriber who triggered the (Un)subscribe message
     * @param subscription  Subscription with specific topic and qos
     * @param segmentKey    The segment key of the subscription's topic
     * @param unsubscribe   Indicates if the request is an unsubscribe
     * @param qos           requested qos
     * @param sharedGroupId name of the shared group
     * @return Future with the result of the add, false for removals
     */
    @NotNull
    private ListenableFuture<Boolean> sendSubscriptionRequest(
            @NotNull final String subscriberId,
            final @NotNull Subscription subscription,
            final @NotNull String segmentKey,
            final boolean unsubscribe,
            final byte qos,
            @Nullable final String sharedGroupId) {
        // When the owner is remote, the request goes there and nothing changes locally. When the
        // owner is this node, the tree changes first and the returned future waits for forwarding
        // to the replicas before it yields its value.
        try {
            final String node = resolveNode(segmentKey);
            // resolveNode decides whether the segment is handled here; any other node id means a
            // remote request.
            if (!node.equals(cluster.getLocalNodeId())) {
                if (unsubscribe) {
                    LOG.trace("Send topic tree REMOVE to {}", node);
                    final TopicTreeRemoveRequest request =
                            new TopicTreeRemoveRequest(segmentKey, subscription.getTopic(), subscriberId, sharedGroupId);
                    return FutureUtils.withValue(
                            cluster.send(request, node, Void.class).execute(new RemoveSubscriptionHandler(this)), false);
                }
                LOG.trace("Send topic tree ADD to {}", node);
                final TopicTreeAddRequest request =
                        new TopicTreeAddRequest(segmentKey, subscription, subscriberId, qos, sharedGroupId);
                return Futures.transformAsync(cluster.send(request, node, TopicSubscription.class)
                                .execute(new AddSubscriptionHandler(this)),
                        response -> {
                            // For remote adds, the boolean comes from the returned
                            // TopicSubscription's isShared().
                            return Futures.immediateFuture(response.isShared());
                        }, MoreExecutors.directExecutor());
            }
            if (unsubscribe) {
                // removeSubscriptionByTopic recomputes the key from the topic with the same
                // distribution level, so it reaches the same segment as segmentKey does for
                // callers in this class.
                tree.remove(subscriberId, subscription.getTopic(), sharedGroupId);
                return FutureUtils.withValue(removeSubscriptionByTopic(subscriberId, subscription.getTopic(), sharedGroupId), false);
            }
            // tree.add's return value becomes the future's value once forwarding to the other
            // nodes completes.
            final boolean hasWildcard = tree.add(subscriberId, subscription, qos, sharedGroupId);
            return FutureUtils.withValue(forwardAddSubscription(subscriberId, subscription, segmentKey, qos, sharedGroupId), hasWildcard);
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @NotNull
    @Override
    public ListenableFuture<SubscriptionSet> getSubscribers(final @NotNull String topic) {
        try {
            checkNotNull(topic, "Topic must not be null");

            final String key = computeTopicKey(topic);
            final RequestFuture<SubscriptionSet, TopicTreeGetRequest> treeRequestFuture =
                    sendGetRequest(new TopicTreeGetRequest(key, topic));

            final SettableFuture<SubscriptionSet> result = SettableFuture.create();

            Futures.addCallback(treeRequestFuture.execute(new GetSubscribersHandler(this)),
                    new FutureCallback<SubscriptionSet>() {
                        @Override
                        public void onSuccess(@NotNull final SubscriptionSet possiblySplitSubscriptionSet) {
                            // Non-individual items are keyed by topic, so a later item with the
                            // same topic in the set replaces an earlier one in the map.
                            final Map<String, PublishItem> nonSharedLookup = new HashMap<>(possiblySplitSubscriptionSet.getItems().size());
                            final ImmutableSet.Builder<PublishItem> itemsResult = ImmutableSet.builder();

                            /*
                            Individual items are taken as they are; all other items are collected per topic
                            and merged with the matching items of the local tree.
                             */
                            for (final PublishItem si : possiblySplitSubscriptionSet.getItems()) {
                                if (si.isIndividual()) {
                                    itemsResult.add(si);
                                } else {
                                    nonSharedLookup.put(si.getTopic(), si);
                                }
                            }

                            // Merging before adding the map's values lets entries that exist only
                            // locally also reach the result.
                            mergeInto(nonSharedLookup, itemsResult);

                            itemsResult.addAll(nonSharedLookup.values());

                            result.set(new SubscriptionSet(itemsResult.build()));
                        }

                        // Merges the local tree's entries for the topic into the map: individual
                        // items go straight to the result, an item whose topic is already in the
                        // map is folded into that entry, and any other item is added to the map.
                        private void mergeInto(
                                final @NotNull Map<String, PublishItem> nonShared,
                                final @NotNull ImmutableSet.Builder<PublishItem> sharedItemsResult) {
                            // Uses the outer method's topic argument, read through the enclosing
                            // scope.
                            final ImmutableSet<PublishItem> localNonShared = tree.getTopicEntries(topic);
                            for (final PublishItem si : localNonShared) {
                                if (si.isIndividual()) {
                                    sharedItemsResult.add(si);
                                } else {
                                    if (nonShared.containsKey(si.getTopic())) {
                                        final PublishItem shared = nonShared.get(si.getTopic());
                                        // The remote item itself is changed, not a copy. Example:
                                        // a remote item for a/b with subscribers [c1] at qos 0 and
                                        // a local item for a/b with [c2] at qos 1 become one item
                                        // with [c1, c2] at qos 1.
                                        final List<String> shareSubs = shared.getSubscribers();
                                        final List<String> localSubs = si.getSubscribers();
                                        final ArrayList<String> combined = new ArrayList<>(shareSubs.size() + localSubs.size());
                                        combined.addAll(shareSubs);
                                        combined.addAll(localSubs);
                                        shared.setSubscribers(combined);

                                        // Keeps the higher of the two qos values.
                                        if (shared.getQos() < si.getQos()) {
                                            shared.setQos(si.getQos());
                                        }
                                    } else {
                                        nonShared.put(si.getTopic(), si);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable t) {
                            // Failures of the lookup request are passed on unchanged.
                            result.setException(t);
                        }
                    }, MoreExecutors.directExecutor()
            );

            return result;
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Waits for the version readiness check, then answers from the local tree or from one node
     * that holds the topic's segment; exceptions in the callback fail the result instead of being
     * thrown.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<String>> getSubscribersByFilter(@NotNull final String topic,
                                                                         @NotNull final SubscriberFilter subscriberFilter) {
        final SettableFuture<ImmutableSet<String>> result = SettableFuture.create();
        Futures.addCallback(versionChecker.isReadyAsync(REQUIRED_VERSION), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean ready) {

                if (ready != null && ready) {
                    result.setException(IncompatibleHiveMQVersionException.INSTANCE);
                    return;
                }
                try {
                    checkNotNull(topic, "Topic filter must not be null");

                    final String key = computeTopicKey(topic);

                    // A filter that is exactly "#" or starts with "+", such as "+/status", is
                    // answered from the local tree without any cluster request.
                    if (topic.equals("#") || topic.startsWith("+")) {
                        //filters starting with a wildcard are resolved from the local tree
                        final ImmutableSet<String> localResult = tree.findSubscribers(topic, new SubscriptionTypeFilter(subscriberFilter));
                        result.set(localResult);
                        return;
                    }

                    final TopicTreeGetSubscriberFilterRequest getSubscribersWithTypeRequest =
                            new TopicTreeGetSubscriberFilterRequest(topic, key, subscriberFilter);

                    // If the local node holds the key, the same local lookup is used and nothing
                    // is sent.
                    final Set<String> nodes = getNodesForKey(getSubscribersWithTypeRequest.key());
                    if (nodes.contains(cluster.getLocalNodeId())) {
                        //don't actually call the cluster if it is local.
                        final ImmutableSet<String> localResult = tree.findSubscribers(topic, new SubscriptionTypeFilter(subscriberFilter));
                        result.set(localResult);
                        return;
                    }

                    // selectNode picks one of the key's nodes, using the request's segment key.
                    final String node = selectNode(nodes, getSubscribersWithTypeRequest.getSegmentKey());
                    LOG.trace("Send TopicTreeGetSubscriberFilterRequest to {}.", node);

                    final ListenableFuture<TopicTreeGetSubscriberFilterResult> remoteFuture =
                            cluster.send(getSubscribersWithTypeRequest, node, TopicTreeGetSubscriberFilterResult.class)
                                    .execute(new TopicTreeGetSubscriberFilterTask(TopicTreeService.this));
                    result.setFuture(Futures.transform(remoteFuture, resultList -> resultList != null ? resultList.getSubscribers() :
                            null, MoreExecutors.directExecutor()));
                } catch (final Throwable t) {
                    result.setException(t);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());

        return result;
    }

    /**
     * Works like getSubscribersByFilter but has no wildcard shortcut. The local path uses the
     * strict lookup (flag false) with the request's segment key, and a null remote result becomes
     * an empty set.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<String>> getTopicsByFilter(final @NotNull String topic, final @NotNull SubscriberFilter subscriberFilter) {
        final SettableFuture<ImmutableSet<String>> result = SettableFuture.create();
        Futures.addCallback(versionChecker.isReadyAsync(REQUIRED_VERSION), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean ready) {
                if (ready != null && ready) {
                    result.setException(IncompatibleHiveMQVersionException.INSTANCE);
                    return;
                }
                try {
                    checkNotNull(topic, "Topic must not be null");
                    checkNotNull(subscriberFilter, "Subscription filter must not be null");

                    final String key = computeTopicKey(topic);

                    final TopicTreeGetSubscriberTopicRequest getSubscribersWithTypeRequest = new TopicTreeGetSubscriberTopicRequest(topic, key, subscriberFilter);
                    final Set<String> nodes = getNodesForKey(getSubscribersWithTypeRequest.key());

                    if (nodes.contains(cluster.getLocalNodeId())) {
                        //don't actually call the cluster if it is local.
                        final ImmutableSet<String> localResult = tree.findSubscribers(getSubscribersWithTypeRequest.getSegmentKey(), new SubscriptionTypeFilter(subscriberFilter), false);
                        result.set(localResult);
                        return;
                    }

                    final String node = selectNode(nodes, getSubscribersWithTypeRequest.getSegmentKey());
                    LOG.trace("Send TopicTreeGetSubscriberTopicRequest to {}.", node);

                    final ListenableFuture<TopicTreeGetSubscriberTopicResult> remoteFuture = cluster.send(getSubscribersWithTypeRequest, node, TopicTreeGetSubscriberTopicResult.class)
                            .execute(new TopicTreeGetSubscriberTopicTask(TopicTreeService.this));
                    result.setFuture(Futures.transform(remoteFuture, resultList -> resultList != null ?
                            resultList.getTopics() : ImmutableSet.of(), MoreExecutors.directExecutor()));
                } catch (final Throwable t) {
                    result.setException(t);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());


        return result;
    }


    /**
     * Serves TopicTreeGetSubscriberFilterTask: the subscribers of the local tree whose filters match
     * the topic.
     */
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getSubscriberFilters(final @NotNull String topic, final @NotNull SubscriberFilter subscriberFilter) {
        // Computed synchronously; the future is already complete when it is returned.
        return Futures.immediateFuture(tree.findSubscribers(topic, new SubscriptionTypeFilter(subscriberFilter)));
    }

    /**
     * Serves TopicTreeGetSubscriberTopicTask: the subscribers of the local tree's filter equal to the
     * topic.
     */
    @NotNull
    public ListenableFuture<ImmutableSet<String>> getSubscriberTopics(final @NotNull String topic, final @NotNull SubscriberFilter subscriberFilter) {
        // Same as getSubscriberFilters but with the strict lookup flag false.
        return Futures.immediateFuture(tree.findSubscribers(topic, new SubscriptionTypeFilter(subscriberFilter), false));
    }

    /**
     * When the local node holds the key, it returns a RequestFuture already completed with the
     * local match (flag true) and addressed to the local node, so callers can call execute on
     * either path in the same way. Otherwise it picks a node by topic, not by key, and sends the
     * request there.
     */
    @NotNull
    protected RequestFuture<SubscriptionSet, TopicTreeGetRequest> sendGetRequest(@NotNull final TopicTreeGetRequest request) {

        checkNotNull(request, "Request must not be null");

        final Set<String> nodes = getNodesForKey(request.getKey());
        if (nodes.contains(cluster.getLocalNodeId())) {
            //don't actually call the cluster if it is local.
            final SubscriptionSet result = new SubscriptionSet(tree.matchTopic(request.getTopic(), true));
            return new RequestFuture<SubscriptionSet, TopicTreeGetRequest>(Futures.immediateFuture(result),
                    cluster.getLocalNodeId(), cluster, request, cluster.getTimeout(), null, null);
        }


        final String node = selectNode(nodes, request.getTopic());
        LOG.trace("Send TopicTreeGetRequest to {}.", node);

        return cluster.send(request, node, SubscriptionSet.class);
    }

    /**
     * Keys that SegmentKeys.isLocal accepts are sent to every node from replicationProvider; all
     * other keys go only to the segment's replicas. Each request gets a ForwardAddHandler, and all
     * results are combined into one Void future.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> forwardAddSubscription(final @NotNull String subscriberId,
                                                         final @NotNull Subscription subscription,
                                                         final @NotNull String segmentKey,
                                                         final byte qos,
                                                         final @Nullable String sharedGroupId) {
        try {
            final ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

            final TopicTreeReplicateAddRequest replicateRequest =
                    new TopicTreeReplicateAddRequest(subscription, subscriberId, segmentKey, qos, sharedGroupId);

            final List<RequestFuture<Void, TopicTreeReplicateAddRequest>> requests;
            // This isLocal branch decides whether a subscription reaches every node or only the
            // replicas.
            if (SegmentKeys.isLocal(segmentKey)) {
                requests = replicateToAllNodes(replicateRequest);

            } else {
                requests = replicateToReplicas(replicateRequest);
            }

            for (RequestFuture<Void, TopicTreeReplicateAddRequest> r : requests) {
                futureBuilder.add(r.execute(new ForwardAddHandler(this)));
            }

            return FutureUtils.allAsVoid(futureBuilder.build());

        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Derives the segment key from the topic, then forwards the removal exactly as
     * forwardRemoveSubscription does.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> removeSubscriptionByTopic(final @NotNull String subscriberId, final @NotNull String topic, final @Nullable String shareGroupId) {
        final String key = computeTopicKey(topic);
        return forwardRemoveSubscription(subscriberId, topic, key, shareGroupId);
    }

    /**
     * Chooses targets the same way forwardAddSubscription does: every node for keys
     * SegmentKeys.isLocal accepts, replicas otherwise. Each request gets a ForwardRemoveHandler.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> forwardRemoveSubscription(final @NotNull String subscriberId,
                                                            final @NotNull String topic,
                                                            final @NotNull String segmentKey,
                                                            final @Nullable String sharedGroupId) {
        try {
            final ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

            final TopicTreeRemoveSubscriptionRequest replicateRequest =
                    new TopicTreeRemoveSubscriptionRequest(segmentKey, topic, subscriberId, sharedGroupId);

            final List<RequestFuture<Void, TopicTreeRemoveSubscriptionRequest>> requests;
            if (SegmentKeys.isLocal(segmentKey)) {
                requests = replicateToAllNodes(replicateRequest);
            } else {
                requests = replicateToReplicas(replicateRequest);
            }

            for (RequestFuture<Void, TopicTreeRemoveSubscriptionRequest> r : requests) {
                futureBuilder.add(r.execute(new ForwardRemoveHandler(this)));
            }

            return FutureUtils.allAsVoid(futureBuilder.build());

        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Builds one request future per node id, reusing the same request object for each; callers
     * attach their handler through execute.
     */
    @NotNull
    private <Q extends FlowDescriptor> ImmutableList<RequestFuture<Void, Q>> replicateToAllNodes(final @NotNull Q request) {
        checkNotNull(request, "Request must not be null");

        final Set<String> nodeIds = replicationProvider.getNodeIds();

        final ImmutableList.Builder<RequestFuture<Void, Q>> builder = ImmutableList.builder();
        for (final String nodeId : nodeIds) {
            LOG.trace("Replicate {} to {}", getComponentName(), nodeId);
            builder.add(cluster.send(request, nodeId, Void.class));
        }

        return builder.build();
    }

    /**
     * Changes the local tree only; nothing is replicated or sent.
     */
    @Override
    public void addLocalSubscriptionRecord(final @NotNull String subscriber,
                                           final @NotNull Subscription subscription,
                                           final @NotNull String segmentKey,
                                           final byte qos,
                                           final @Nullable String sharedGroupId) {

        tree.add(subscriber, subscription, qos, sharedGroupId);
    }

    /**
     * Changes the local tree only; nothing is replicated or sent.
     */
    @Override
    public void removeLocalSubscription(final @NotNull String subscriberId, final @NotNull String topic, final @Nullable String sharedGroupId) {
        tree.remove(subscriberId, topic, sharedGroupId);
    }

    /**
     * Stores a whole segment under the given bucket name in the local tree.
     */
    @Override
    public void addSegmentEntry(final @NotNull TopicSegment segment, final @NotNull String bucket) {
        checkNotNull(segment, "Segment must not be null");
        checkNotNull(bucket, "Segment key must not be null");

        tree.addSegment(segment, bucket);
    }

    @NotNull
    @Override
    public ImmutableSet<TopicSegment> getSegmentsByFilter(final @NotNull AttributeScope filter) {
        checkNotNull(filter, "Filter must not be null");
        return tree.matchSegments(filter);
    }

    @Override
    public void removeSegments(final @NotNull AttributeScope filter) {
        // Unlike getSegmentsByFilter, there is no null check on the filter here.
        tree.removeSegments(filter);
    }

    @NotNull
    @Override
    public Set<PublishItem> getTopicSubscriptions(final @NotNull String topic) {
        checkNotNull(topic, "Topic must not be null");
        // Reads the local tree only.
        return tree.getSubscriptionsForTopic(topic);
    }

    /**
     * Matching runs by topic against the whole local tree, with the same flag as the local path of
     * sendGetRequest; the segment argument is only null-checked.
     */
    @NotNull
    @Override
    public SubscriptionSet getSubscriptionsInSegment(final @NotNull String segment, final @NotNull String topic) {
        checkNotNull(segment, "Segment key must not be null");
        checkNotNull(topic, "Topic must not be null");

        return new SubscriptionSet(tree.matchTopic(topic, true));
    }

    @NotNull
    @VisibleForTesting
    @Override
    public ImmutableSet<TopicSegment> findSegments(final @NotNull AttributeScope filter) {
        return tree.matchSegments(filter);
    }

    /**
     * Drops the segments this node no longer holds (those the cursor selects).
     */
    @Override
    public void stopVersionedLoad(final @NotNull ClientCursor cursor) {
        // The cursor is passed directly as the AttributeScope filter for removeSegments.
        removeSegments(cursor);
    }

    /**
     * Same key as the inline SegmentKeys.segmentKeyOf calls elsewhere in this class, because all
     * of them use distributionLevel.
     */
    @NotNull
    private String computeTopicKey(final @NotNull String topic) {
        return SegmentKeys.segmentKeyOf(topic, distributionLevel);
    }

    /**
     * Always sends a request to the owner from bucketRouter, even when that owner is the local
     * node; there is no local shortcut here.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<SubscriptionItem>> fetchSubscriptions(final @NotNull String subscriberId, final @NotNull String topic) {
        final String key = SegmentKeys.segmentKeyOf(topic, distributionLevel);
        final TopicTreeGetSubscriptionsRequest request = new TopicTreeGetSubscriptionsRequest(key, subscriberId, topic);
        final String node = bucketRouter.getOwnerNode(key);

        final RequestFuture<ImmutableSet<SubscriptionItem>, TopicTreeGetSubscriptionsRequest> future =
                cluster.send(request, node, SetType.setOf());

        return future.execute(new FetchSubscriptionsHandler(this));
    }

    @NotNull
    @Override
    public ImmutableSet<SubscriptionItem> getLocalSubscriptions(final @NotNull String subscriber, final @NotNull String topic) {
        return tree.getSubscriptions(subscriber, topic);
    }

    /**
     * Runs the tree's own topic cleanup synchronously, then starts the chunked activity check; the
     * returned future completes once a round finds no topics left to clean.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> cleanupAsync() {
        tree.cleanupTopics();

        final SettableFuture<Void> completion = SettableFuture.create();
        scheduleCleanup(completion);
        return completion;
    }

    /**
     * Like fetchSubscriptions, always goes through the cluster to the owner node from
     * bucketRouter.
     */
    @Override
    @NotNull
    public ListenableFuture<PublishItem> getSubscription(final @NotNull String subscriberId, final @NotNull String topic) {
        final String key = SegmentKeys.segmentKeyOf(topic, distributionLevel);
        final String node = bucketRouter.getOwnerNode(key);
        final TopicTreeGetSubscriptionRequest request = new TopicTreeGetSubscriptionRequest(subscriberId, topic, key);

        return cluster.send(request, node, PublishItem.class)
                .execute(new GetSubscriptionHandler(this));
    }

    @Override
    public @Nullable PublishItem getLocalSubscription(final @NotNull String subscriberId, final @NotNull String topic) {
        // Reads the local tree only; the result may be null.
        return tree.findSubscription(subscriberId, topic);
    }

    /**
     * Returns the subscribers with a specific SubscriberType.
     *
     * @param topic   to retrieve the subscribers from.
     * @param subType type of the subscriber to filter.
     * @return the subscribers.
     */
    @NotNull
    @Override
    public ImmutableSet<String> getLocalSubscribersOfType(final @NotNull String topic, final @NotNull SubscriberFilter subType) {
        // Uses the tree's default lookup; getLocalSubscribersOfTypeStrict passes false instead.
        return tree.findSubscribers(topic, new SubscriptionTypeFilter(subType));
    }

    /**
     * Returns the subscribers with a specific SubscriberType, using the strict lookup of the tree.
     *
     * @param topic   to retrieve the subscribers from.
     * @param subType type of the subscriber to filter.
     * @return the subscribers.
     */
    @Override
    public @NotNull ImmutableSet<String> getLocalSubscribersOfTypeStrict(final @NotNull String topic, final @NotNull SubscriberFilter subType) {
        return tree.findSubscribers(topic, new SubscriptionTypeFilter(subType), false);
    }

    /**
     * Each round takes a chunk from the tree; an empty chunk completes the cleanup, and otherwise
     * a CleanupTask is queued whose success callback calls this method again for the next chunk.
     */
    private void scheduleCleanup(final @NotNull SettableFuture<Void> completion) {
        final Set<String> topicsToClean = tree.takeTopicsToClean(cleanupChunkSize);

        if (topicsToClean.isEmpty()) {
            completion.set(null);
        } else {
            cleanupExecutor.submit(new CleanupTask(topicsToClean, completion));
        }
    }

    @NotNull
    @Override
    protected String getComponentName() {
        return "topic tree";
    }

    /**
     * Handles one chunk: asks the session store which topics are active, then updates the tree and
     * schedules the next chunk.
     */
    @VisibleForTesting
    class CleanupTask implements Runnable {

        @NotNull
        private final Set<String> topicsToClean;
        @NotNull
        private final SettableFuture<Void> completion;

        public CleanupTask(final @NotNull Set<String> topicsToClean, final @NotNull SettableFuture<Void> completion) {
            this.topicsToClean = topicsToClean;
            this.completion = completion;
        }

        @Override
        public void run() {
            // A fresh store is resolved from the provider on every run.
            final ListenableFuture<Map<String, Boolean>> activeFuture = persistenceProvider.get().checkActive(topicsToClean);
            FutureUtils.addCallback(
                    activeFuture, new FutureCallback<Map<String, Boolean>>() {
                        @Override
                        public void onSuccess(@NotNull final Map<String, Boolean> activeTopics) {
                            final Set<String> active = new HashSet<>();
                            final Set<String> inactive = new HashSet<>();
                            // Sorts topics by the Boolean returned for each; topics the store does
                            // not mention end up in neither set.
                            for (final Map.Entry<String, Boolean> activeEntry : activeTopics.entrySet()) {
                                if (activeEntry.getValue()) {
                                    active.add(activeEntry.getKey());
                                } else {
                                    inactive.add(activeEntry.getKey());

                                }
                            }
                            // Removal of inactive topics comes before restoring active ones, and
                            // both finish before the next chunk is requested.
                            tree.removeTopics(inactive);
                            tree.restoreTopics(active);
                            //continue with the next chunk
                            scheduleCleanup(completion);
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable t) {
                            // Reports the error and schedules no further chunk, so the chain of
                            // rounds stops here.
                            ErrorReporter.report("Exception in topic tree cleanup", t);
                        }
                    }
            );
        }
    }

    /**
     * Turns a SubscriberFilter value into the tree's item predicate: ALL accepts every item,
     * INDIVIDUAL accepts non-shared items and SHARED accepts shared ones.
     */
    private static class SubscriptionTypeFilter implements SubscriptionTree.ItemFilter {

        @NotNull
        private final SubscriberFilter type;

        public SubscriptionTypeFilter(@NotNull final SubscriberFilter type) {
            this.type = type;
        }

        @Override
        public boolean checkItem(@NotNull final SubscriptionItem item) {
            switch (type) {
                case ALL:
                    return true;
                case INDIVIDUAL:
                    return !item.isShared();
                case SHARED:
                    return item.isShared();
            }
            // Reached only for a filter value with no case above; such items are rejected.
            return false;
        }

    }

}
