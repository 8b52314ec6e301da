/*
 * Replicates stored data to a target id over Channel2, mostly in batches. A public load method
 * creates the caller's SettableFuture and a cache or per-bucket buffer, and a step method asks one
 * store to fill the next batch. The callbacks defined here wrap each batch in a request and send
 * it on executor. They then either complete the future or call the step again with the same cache,
 * and a STOP reply ends a loop early. The start and stop methods make one store call and keep no
 * result; most pass a cursor built from the current cluster config version.
 */
package app.kind;

import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;
import app.binding2.SharedExecutor;
import app.clientqueue.AsyncEntryStore;
import app.clientqueue.Group;
import app.config.ConfigReader;
import app.ext.ClientSessionReplicationRequest;
import app.holder.ReadResult;
import app.keyindex.AttributeStore;
import app.model.ClientSessionSubscriptionReplicationRequest;
import app.model.SessionSubscriptionRequest;
import app.queue.request.SessionPutAllTask;
import app.response.ReplicationStatus;
import app.response.ResponseStatuses;
import app.row.BatchedReadCursor;
import app.rpc.requests.ReplicationCallback;
import app.session.request.SessionPutAllAltTask;
import app.session.request.SessionPutAllFallbackTask;
import app.session.request.SessionPutAllRetryTask;
import app.snapshot.RetainedMessagePutAllRequest;
import app.store.AsyncPageStore;
import app.topictree.TopicTreeReplicateSegmentRequest;
import cluster.dispatch.ClusterConfigProvider;
import flowcontrol.AsyncMessageFlow;
import flowcontrol.TopicSubscription;
import message.flow.IncomingMessageFlowReplicateAllRequest;
import queue.QueueReplicateAllRequest;
import queue.replicate.QueueReplicateAllRequest40;
import queue.replicate.QueueReplicateAllRequest41;
import queue.replicate.QueueReplicateAllRequest421;
import request.RequestFuture;
import request.SessionRequest;

import futures.FutureResultHandler;
import futures.FutureUtils;
import futures.MappedFutures;
import futures.ResultMapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import tree.TopicSegment;
import topics.TopicSegmentLookup;

import common.AttributeScope;
import cursor.BucketCursor;
import cursor.ClientCursor;

import version.VersionRequest;
import scope.ClientScope;
import channel.Channel2;
import qualifiers.Qualifier;
import controlcenter.executor.CallbackExecutorQualifier;
import annotations.NotNull;
import annotations.Nullable;
import timing.Clock;

import flowhandling.ServiceResultHandler;
import retainedhandling.SubscriptionLoadHandler;
import subscriptionhandling.RetainedLoadHandler;
import topichandling.SessionResultHandler;

import java.util.Map;
import java.util.concurrent.Callable;

@LazySingleton
public class RetainedMessageService {
    /**
     * Thresholds for the target's version: VERSION_4_2_0 gates loadWithVersionCheck, and the other
     * three pick the queue request format in BatchReadCallback.
     */
    private static final String VERSION_4_2_1_1 = "4.2.1.1";
    private static final String VERSION_4_2_0 = "4.2.0";
    private static final String VERSION_4_1_1 = "4.1.1";
    private static final String VERSION_4_1_0 = "4.1.0";
    private final @NotNull AsyncPageStore retainedStore;
    private final @NotNull SubscriptionStore subscriptionLoader;
    private final @NotNull TopicSegmentLookup messageLoader;
    private final @NotNull ClientSessionStore subscriptionStore;
    private final @NotNull AttributeStore bucketIndex;
    private final @NotNull AsyncEntryStore persistenceGateway;
    private final @NotNull ClientScope versionResolver;
    private final @NotNull Channel2 clientProvider;
    private final @NotNull ClusterConfigProvider configProvider;
    /**
     * Used only as a settings source: read for bucket counts and batch sizes, or passed to the
     * BucketedCache constructor.
     */
    private final @NotNull ConfigReader topicMatcher;
    /**
     * Looked up by target id: compared against VERSION_4_2_0 in loadWithVersionCheck and handed to
     * BatchReadCallback, which fetches the target's version string from it.
     */
    private final @NotNull NodeStateStore retainedCache;
    private final @NotNull AsyncMessageFlow filterLoader;
    private final @NotNull Clock clock;
    /**
     * Passed to every channel.send in this class and runs many of the store and reply callbacks.
     */
    private final @NotNull ListeningExecutorService executor;
    /**
     * Used by loadTopicMessages alone, to run the segment lookup.
     */
    private final @NotNull ListeningExecutorService callbackExecutor;

    /**
     * The two executors share a type and are told apart only by their qualifier annotations.
     */
    @Inject
    RetainedMessageService(final @NotNull AsyncPageStore retainedStore,
                           final @NotNull ClientSessionStore subscriptionStore,
                           final @NotNull SubscriptionStore subscriptionLoader,
                           final @NotNull TopicSegmentLookup messageLoader,
                           final @NotNull AttributeStore bucketIndex,
                           final @NotNull AsyncEntryStore persistenceGateway,
                           final @Qualifier @NotNull ClientScope versionResolver,
                           final @NotNull Channel2 clientProvider,
                           final @NotNull Clock clock,
                           final @NotNull ClusterConfigProvider configProvider,
                           final @SharedExecutor @NotNull ListeningExecutorService executor,
                           final @NotNull ConfigReader topicMatcher,
                           final @NotNull NodeStateStore retainedCache,
                           final @NotNull AsyncMessageFlow filterLoader,
                           final @CallbackExecutorQualifier @NotNull ListeningExecutorService callbackExecutor) {

        this.retainedStore = retainedStore;
        this.subscriptionStore = subscriptionStore;
        this.subscriptionLoader = subscriptionLoader;
        this.messageLoader = messageLoader;
        this.bucketIndex = bucketIndex;
        this.persistenceGateway = persistenceGateway;
        this.versionResolver = versionResolver;
        this.clientProvider = clientProvider;
        this.clock = clock;
        this.configProvider = configProvider;
        this.executor = executor;
        this.topicMatcher = topicMatcher;
        this.retainedCache = retainedCache;
        this.filterLoader = filterLoader;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Builds the cache from the bucket count and the retained batch read count, then starts the
     * first round. The returned future settles when SubscriptionFilterCallback ends the loop or a
     * round fails. Any throw during setup comes back as a failed future rather than an exception.
     */
    public @NotNull ListenableFuture<ReplicationStatus> loadRetainedMessages(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            // The caller's future; every later round completes this same object rather than
            // returning a new one.
            final SettableFuture<ReplicationStatus> future = SettableFuture.create();
            final BucketedCache<ImmutableSet<SessionRequest>> cache =
                    new BucketedCache<>(
                            topicMatcher.getInt("persistence.bucket.count"),
                            topicMatcher.getInt("persistence.retained.batched.read.count"));

            loadBucketMessages(clientId, scope, future, cache);
            return future;
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * One round: the store merges the next batch into the cache. SubscriptionFilterCallback calls
     * this again with the same cache, so its bucket cursors from getBuckets keep their place from
     * round to round.
     */
    private void loadBucketMessages(final @NotNull String clientId, final @NotNull AttributeScope scope,
                                    final @NotNull SettableFuture<ReplicationStatus> future,
                                    final @NotNull BucketedCache<ImmutableSet<SessionRequest>> cache) {

        try {
            final ListenableFuture<BucketedCache<ImmutableSet<SessionRequest>>> cacheFuture =
                    retainedStore.mergeAsync(scope, cache);

            // The callback gets this service so it can start the next round; it runs on executor.
            Futures.addCallback(cacheFuture, new SubscriptionFilterCallback(clientId,
                    future, clientProvider, this, scope, executor), executor);

        } catch (final Throwable ex) {
            // This also runs from callbacks on the executor, where a throw would not reach the
            // caller, so failures must land in the future.
            future.setException(ex);
        }

    }

    /**
     * Fires an invalidate on the retained store with a cursor for the current config version; the
     * returned future is not kept, so neither success nor failure is seen here.
     */
    public void startLoading() {
        FutureUtils.discardResult(retainedStore.invalidateAsync(
                createVersionedTask(configProvider.currentConfig())));
    }

    /**
     * Unlike the batched loads, this sends a single request: look up all topic segments for the
     * scope, send them together, and let the caller's future follow the reply handler.
     */
    public @NotNull ListenableFuture<ReplicationStatus> loadTopicMessages(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            final SettableFuture<ReplicationStatus> future = SettableFuture.create();
            // The lookup runs on callbackExecutor, not on the shared executor used for sending.
            final ListenableFuture<ImmutableSet<TopicSegment>> loadTask =
                    callbackExecutor.submit(new Callable<ImmutableSet<TopicSegment>>() {
                        @Override
                        public @NotNull ImmutableSet<TopicSegment> call() {
                            return loadTopicSegments();
                        }

                        private @NotNull ImmutableSet<TopicSegment> loadTopicSegments() {
                            return messageLoader.findSegments(scope);
                        }
                    });

            // With directExecutor, this callback runs on the thread that completes loadTask, or on
            // this thread if loadTask is already done.
            Futures.addCallback(loadTask, new FutureCallback<ImmutableSet<TopicSegment>>() {

                @Override
                public void onSuccess(final @Nullable ImmutableSet<TopicSegment> result) {
                    try {
                        // One request carries the whole segment set from the lookup.
                        final TopicTreeReplicateSegmentRequest request = new TopicTreeReplicateSegmentRequest(result);
                        final RequestFuture<ReplicationStatus, ?> statusFuture = clientProvider.send(request, clientId,
                                ReplicationStatus.class, executor);
                        // setFuture makes the caller's future mirror the handler's outcome, value
                        // or failure.
                        future.setFuture(statusFuture.execute(new SessionResultHandler(RetainedMessageService.this, scope)));
                    } catch (final Exception e) {
                        // A throw while building or sending fails the caller's future instead of
                        // escaping the callback.
                        future.setException(e);
                    }
                }

                // A failed segment lookup fails the caller's future; nothing is sent.
                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, MoreExecutors.directExecutor());
            return future;
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }


    /**
     * Returns nothing to wait on: passes a cursor for the current config version to
     * stopVersionedLoad.
     */
    public void stopLoading() {
        messageLoader.stopVersionedLoad(createVersionedTask(configProvider.currentConfig()));
    }

    /**
     * Same loop as loadRetainedMessages, but for subscriptions: the cache is built from the
     * settings reader itself, and ClientFilterCallback drives the rounds.
     */
    public @NotNull ListenableFuture<ReplicationStatus> loadSubscriptions(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            final SettableFuture<ReplicationStatus> future = SettableFuture.create();
            final BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> cache =
                    new BucketedCache<>(topicMatcher);

            loadSubscriptionBuckets(clientId, scope, future, cache);
            return future;
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * One round for subscriptions; ClientFilterCallback calls this again with the same cache until
     * all its buckets have ended or the target replies STOP.
     */
    private void loadSubscriptionBuckets(final @NotNull String clientId, final @NotNull AttributeScope scope,
                                         final @NotNull SettableFuture<ReplicationStatus> future,
                                         final @NotNull BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> cache) {

        try {
            final ListenableFuture<BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> cacheFuture =
                    subscriptionLoader.sendMessages(scope, cache);

            Futures.addCallback(cacheFuture, new ClientFilterCallback(clientId,
                    future, clientProvider, this, scope, executor), executor);

        } catch (final Throwable ex) {
            future.setException(ex);
        }

    }

    /**
     * Builds a BucketCursor from the channel, version resolver, current config version and clock,
     * hands it to subscriptionLoader.sendMessage and keeps no result.
     */
    public void startSubscriptionLoading() {
        // The version is read from the config current at call time, so each call may use a
        // different one.
        final int nodeVersion = configProvider.currentConfig().getVersion();
        final BucketCursor bucketCount = new BucketCursor(clientProvider, versionResolver, nodeVersion, clock);
        FutureUtils.discardResult(subscriptionLoader.sendMessage(bucketCount));
    }

    /**
     * Runs one independent loop per bucket index, each with its own buffer and future, and merges
     * their futures. With a bucket count of 3, buffers 0, 1 and 2 load side by side; a count of 0
     * gives mergeVoid an empty list. If anything throws after some loops have started, the
     * returned future fails while those loops keep running.
     */
    public @NotNull ListenableFuture<Void> loadAllBuckets(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            final int bucketCount = topicMatcher.getInt("persistence.bucket.count");
            // This batch size key differs from the retained one read in loadRetainedMessages.
            final int batchSize = topicMatcher.getInt("persistence.batched.read.count");
            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int i = 0; i < bucketCount; i++) {
                // Each bucket gets its own future, so one bucket finishing does not complete the
                // others.
                final SettableFuture<Void> future = SettableFuture.create();
                loadBatch(clientId, scope, future,
                        new ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>>(i, batchSize));
                builder.add(future);
            }
            return FutureUtils.mergeVoid(builder.build());
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * One round for a single bucket buffer: the store reads into the buffer, and
     * SyncResultCallback, run on directExecutor, receives the future and this service.
     */
    public void loadBatch(final @NotNull String clientId, final @NotNull AttributeScope scope,
                          final @NotNull SettableFuture<Void> future,
                          final @NotNull ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>> buffer) {
        try {
            final ListenableFuture<ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>>> readFuture =
                    subscriptionStore.loadBatchSubscriptions(scope, buffer);

            Futures.addCallback(readFuture, new SyncResultCallback(
                    clientId, scope, future, clientProvider, this, executor), MoreExecutors.directExecutor());

        } catch (final Throwable ex) {
            future.setException(ex);
        }

    }

    /**
     * Same as startSubscriptionLoading, but the cursor goes to subscriptionStore.loadBuckets.
     */
    public void startBatchLoading() {
        final int nodeVersion = configProvider.currentConfig().getVersion();
        final BucketCursor bucketCount = new BucketCursor(clientProvider, versionResolver, nodeVersion, clock);
        FutureUtils.discardResult(subscriptionStore.loadBuckets(bucketCount));
    }

    /**
     * Batched load of bucket index entries into a BucketedCache of ReadResult, driven by
     * ReplicationCallback on executor.
     */
    public @NotNull ListenableFuture<ReplicationStatus> loadClientMessages(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            final SettableFuture<ReplicationStatus> future = SettableFuture.create();
            final BucketedCache<ReadResult> cache = new BucketedCache<>(topicMatcher);

            loadClientBatch(clientId, scope, future, cache);
            return future;
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * One round: readEntries fills the cache for the scope, and ReplicationCallback gets the
     * future and this service.
     */
    public void loadClientBatch(final @NotNull String clientId, final @NotNull AttributeScope scope,
                                final @NotNull SettableFuture<ReplicationStatus> future,
                                final @NotNull BucketedCache<ReadResult> cache) {
        try {
            final ListenableFuture<BucketedCache<ReadResult>> readFuture = bucketIndex.readEntries(scope, cache);

            Futures.addCallback(readFuture, new ReplicationCallback(clientId, scope,
                    future, clientProvider, this, executor), executor);

        } catch (final Throwable ex) {
            future.setException(ex);
        }

    }

    /**
     * Uses a ClientCursor without the clock, unlike the BucketCursor start methods, and hands it
     * to deleteAllAttributes; the result is not kept.
     */
    public void startClientLoading() {
        final int nodeVersion = configProvider.currentConfig().getVersion();
        final ClientCursor cursor = new ClientCursor(clientProvider, versionResolver, nodeVersion);
        FutureUtils.discardResult(bucketIndex.deleteAllAttributes(cursor));
    }

    /**
     * Per-bucket counterpart of loadClientMessages for Group batches: one buffer and future per
     * bucket index, merged into one Void future, with BatchReadCallback driving each loop.
     */
    public @NotNull ListenableFuture<Void> loadAllClientBuckets(
            final @NotNull String clientId, final @NotNull AttributeScope scope) {

        try {
            final int bucketCount = topicMatcher.getInt("persistence.bucket.count");
            final int batchSize = topicMatcher.getInt("persistence.batched.read.count");
            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int i = 0; i < bucketCount; i++) {
                final ResultBuffer<ImmutableSet<Group>> buffer = new ResultBuffer<>(i, batchSize);
                final SettableFuture<Void> future = SettableFuture.create();
                loadClientBucketBatch(clientId, scope, future, buffer);
                builder.add(future);
            }
            return FutureUtils.mergeVoid(builder.build());
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * One round for one bucket: scheduleCursorRead fills the buffer. BatchReadCallback gets this
     * node's id from clientProvider to decide which groups are marked finished.
     */
    public void loadClientBucketBatch(final @NotNull String clientId, final @NotNull AttributeScope scope,
                                      final @NotNull SettableFuture<Void> future,
                                      final @NotNull ResultBuffer<ImmutableSet<Group>> buffer) {
        try {
            final ListenableFuture<ResultBuffer<ImmutableSet<Group>>> readFuture =
                    persistenceGateway.scheduleCursorRead(scope, buffer);

            Futures.addCallback(readFuture, new BatchReadCallback(
                    clientId, clientProvider.getNodeId(), scope, future, clientProvider,
                    this, executor, versionResolver, retainedCache), MoreExecutors.directExecutor());

        } catch (final Throwable ex) {
            future.setException(ex);
        }

    }

    /**
     * Fires scheduleRelease with a cursor for the current config version and keeps no result.
     */
    public void startClientBatchLoading() {
        FutureUtils.discardResult(persistenceGateway.scheduleRelease(
                createVersionedTask(configProvider.currentConfig())));
    }

    /**
     * Unlike the other loads there is no scope: the target id alone selects the data and is also
     * the key for the version check.
     */
    public @NotNull ListenableFuture<ReplicationStatus> loadFilteredMessages(
            final @NotNull String clientId) {

        try {
            final SettableFuture<ReplicationStatus> future = SettableFuture.create();
            final BucketedCache<ImmutableSet<TopicSubscription>> cache = new BucketedCache<>(topicMatcher);

            loadWithVersionCheck(clientId, future, cache);
            return future;
        } catch (final Throwable ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Each round starts with the version check, and BucketLoadCallback re-enters here, so the
     * target's version is compared again before every batch. Example: a comparison result of -1
     * sets STOP without reading anything, while 0 or 1 filters the next batch into the cache.
     */
    public void loadWithVersionCheck(final @NotNull String key,
                                     final @NotNull SettableFuture<ReplicationStatus> future,
                                     final @NotNull BucketedCache<ImmutableSet<TopicSubscription>> cache) {

        try {
            final ListenableFuture<Integer> compFuture = retainedCache.compareValuesAsync(key, VERSION_4_2_0);
            Futures.addCallback(compFuture, new FutureCallback<Integer>() {
                @Override
                public void onSuccess(@NotNull final Integer result) {
                    // a receiver below 4.2.0 gets nothing and the transfer stops
                    if (result < 0) {
                        future.set(ReplicationStatus.STOP);
                    } else {
                        // filterAsync fills the cache for this target; BucketLoadCallback then
                        // sends the batch on executor.
                        final ListenableFuture<BucketedCache<ImmutableSet<TopicSubscription>>> subscriptionFuture =
                                filterLoader.filterAsync(cache, key);
                        Futures.addCallback(subscriptionFuture,
                                new BucketLoadCallback(key, future, clientProvider, RetainedMessageService.this, executor), executor);
                    }
                }

                // A failed version lookup fails the caller's future before any batch is read.
                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
        } catch (final Throwable ex) {
            future.setException(ex);
        }
    }

    /**
     * Fires pruneAsync on the message flow store and keeps no result; unlike the other start
     * methods, no version cursor is passed.
     */
    public void startVersionedLoad() {
        FutureUtils.discardResult(filterLoader.pruneAsync());
    }

    /**
     * Shared by startLoading, stopLoading and startClientBatchLoading; builds the ClientCursor
     * from the given config's version.
     */
    @NotNull
    private ClientCursor createVersionedTask(final @NotNull VersionRequest request) {
        return new ClientCursor(clientProvider, versionResolver, request.getVersion());
    }

    /**
     * Static, so it holds its own references: it sends each retained batch, then completes the
     * caller's future or triggers the next round.
     */
    private static class SubscriptionFilterCallback implements FutureCallback<BucketedCache<ImmutableSet<SessionRequest>>> {

        private final @NotNull String clientId;
        private final @NotNull SettableFuture<ReplicationStatus> future;
        private final @NotNull Channel2 channel;
        private final @NotNull RetainedMessageService service;
        private final @NotNull AttributeScope scope;
        private final @NotNull ListeningExecutorService executor;

        SubscriptionFilterCallback(final @NotNull String clientId, final @NotNull SettableFuture<ReplicationStatus> future,
                                          final @NotNull Channel2 channel,
                                          final @NotNull RetainedMessageService service,
                                          final @NotNull AttributeScope scope,
                                          final @NotNull ListeningExecutorService executor) {
            this.clientId = clientId;
            this.future = future;
            this.channel = channel;
            this.service = service;
            this.scope = scope;
            this.executor = executor;
        }

        /**
         * getValue is read as this round's entries, and getBuckets as the cursors that tell
         * whether more rounds remain.
         */
        @Override
        public void onSuccess(final @NotNull BucketedCache<ImmutableSet<SessionRequest>> bucketCache) {
            final Map<Integer, BatchedReadCursor> buckets = bucketCache.getBuckets();
            final ImmutableSet<SessionRequest> entries = bucketCache.getValue();
            // All entries of the round go out in one RetainedMessagePutAllRequest.
            final RetainedMessagePutAllRequest retainedRequest = new RetainedMessagePutAllRequest(entries);

            final RequestFuture<ReplicationStatus, ?> responseFuture = channel.send(retainedRequest, clientId,
                    ReplicationStatus.class, executor);

            // The reply passes through SubscriptionLoadHandler, with this service and scope,
            // before the loop looks at it.
            final ListenableFuture<ReplicationStatus> retryFuture =
                    responseFuture.execute(new SubscriptionLoadHandler(service, scope));

            // Last round: the caller's future takes the handler's status directly, so a STOP here
            // reaches the caller as STOP, whereas a STOP in an earlier round completes it with
            // null.
            if (ResponseStatuses.allEnded(buckets)) {
                future.setFuture(retryFuture);
            } else {
                // send the next batch unless the receiver asked to stop
                Futures.addCallback(retryFuture, new FutureCallback<ReplicationStatus>() {

                    @Override
                    public void onSuccess(final @Nullable ReplicationStatus result) {
                        // Only a non-null STOP ends early; any other reply, null included, starts
                        // the next round with the same cache.
                        if (result != null && result.equals(ReplicationStatus.STOP)) {
                            future.set(null);
                        } else {
                            service.loadBucketMessages(clientId, scope, future, bucketCache);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        future.setException(t);
                    }
                }, executor);
            }
        }

        /**
         * A failed merge fails the caller's future and ends the loop.
         */
        @Override
        public void onFailure(final Throwable t) {
            future.setException(t);
        }
    }

    /**
     * Same round logic as SubscriptionFilterCallback, for subscription batches sent as a
     * SessionSubscriptionRequest through RetainedLoadHandler.
     */
    private static class ClientFilterCallback implements FutureCallback<BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> {

        private final @NotNull String clientId;
        private final @NotNull SettableFuture<ReplicationStatus> future;
        private final @NotNull Channel2 channel;
        private final @NotNull RetainedMessageService service;
        private final @NotNull AttributeScope scope;
        private final @NotNull ListeningExecutorService executor;

        ClientFilterCallback(final @NotNull String clientId, final @NotNull SettableFuture<ReplicationStatus> future,
                                    final @NotNull Channel2 channel, final @NotNull RetainedMessageService service,
                                    final @NotNull AttributeScope scope, final @NotNull ListeningExecutorService executor) {
            this.clientId = clientId;
            this.future = future;
            this.channel = channel;
            this.service = service;
            this.scope = scope;
            this.executor = executor;
        }

        @Override
        public void onSuccess(final @NotNull BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> bucketCache) {
            final Map<Integer, BatchedReadCursor> buckets = bucketCache.getBuckets();
            final ImmutableSet<ClientSessionSubscriptionReplicationRequest> replicationRequests = bucketCache.getValue();
            final SessionSubscriptionRequest request = new SessionSubscriptionRequest(replicationRequests);
            final RequestFuture<ReplicationStatus, ?> requestFuture = channel.send(request, clientId,
                    ReplicationStatus.class, executor);

            final ListenableFuture<ReplicationStatus> retainedFuture =
                    requestFuture.execute(new RetainedLoadHandler(service, scope));

            // Once every bucket cursor has ended, the caller's future follows this last reply.
            if (ResponseStatuses.allEnded(buckets)) {
                future.setFuture(retainedFuture);
            } else {

                Futures.addCallback(retainedFuture, new FutureCallback<ReplicationStatus>() {

                    @Override
                    public void onSuccess(final @Nullable ReplicationStatus result) {
                        if (result != null && result.equals(ReplicationStatus.STOP)) {
                            future.set(null);
                        } else {
                            // Re-enters loadSubscriptionBuckets with the same cache, so reading
                            // resumes where the cursors stopped.
                            service.loadSubscriptionBuckets(clientId, scope, future, bucketCache);
                        }
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable t) {
                        future.setException(t);
                    }
                }, executor);
            }
        }

        @Override
        public void onFailure(final @NotNull Throwable t) {
            future.setException(t);
        }
    }

    /**
     * Non-static inner class that also takes the service explicitly; it drives the filtered
     * message rounds of loadWithVersionCheck.
     */
    private class BucketLoadCallback implements FutureCallback<BucketedCache<ImmutableSet<TopicSubscription>>> {

        private final @NotNull String key;
        private final @NotNull SettableFuture<ReplicationStatus> future;
        private final @NotNull Channel2 channel;
        private final @NotNull RetainedMessageService service;
        private final @NotNull ListeningExecutorService executor;

        BucketLoadCallback(final @NotNull String key, final @NotNull SettableFuture<ReplicationStatus> future,
                           final @NotNull Channel2 channel, final @NotNull RetainedMessageService service,
                           final @NotNull ListeningExecutorService executor) {

            this.key = key;
            this.future = future;
            this.channel = channel;
            this.service = service;
            this.executor = executor;
        }

        @Override
        public void onSuccess(final @NotNull BucketedCache<ImmutableSet<TopicSubscription>> bucketCache) {
            // The batch is sent under key, the same id used for the version lookup.
            final Map<Integer, BatchedReadCursor> bucketMap = bucketCache.getBuckets();
            final ImmutableSet<TopicSubscription> subscriptions = bucketCache.getValue();
            final IncomingMessageFlowReplicateAllRequest replicateRequest = new IncomingMessageFlowReplicateAllRequest(subscriptions);

            final RequestFuture<ReplicationStatus, ?> filterFuture = channel.send(replicateRequest, key,
                    ReplicationStatus.class, executor);

            final ListenableFuture<ReplicationStatus> filterRetry =
                    filterFuture.execute(new ServiceResultHandler(service));

            if (ResponseStatuses.allEnded(bucketMap)) {
                future.setFuture(filterRetry);
            } else {
                // MappedFutures hands a successful reply to mapResult; the FutureResultHandler is
                // built on the same caller's future.
                Futures.addCallback(filterRetry, MappedFutures.map(new ResultMapper<ReplicationStatus>() {
                    @Override
                    public void mapResult(final @Nullable ReplicationStatus result) {
                        // STOP ends the loop with null; every other reply, null included, starts
                        // the next round.
                        if (result != null && result.equals(ReplicationStatus.STOP)) {
                            future.set(null);
                        } else {
                            // Goes back through loadWithVersionCheck rather than straight to
                            // filterAsync, so the version check repeats before the next batch.
                            service.loadWithVersionCheck(key, future, bucketCache);
                        }
                    }
                }).to(new FutureResultHandler(future)), executor);
            }
        }

        @Override
        public void onFailure(final @NotNull Throwable t) {
            future.setException(t);
        }
    }

    /**
     * Replicates one bucket's Group batches: marks ownership, fetches the target's version, picks
     * a request format from it, and loops until the buffer's cursor ends or STOP arrives.
     */
    private class BatchReadCallback implements FutureCallback<ResultBuffer<ImmutableSet<Group>>> {
        private final @NotNull String clientId;
        /**
         * This node's id, compared against each group's resolved owner.
         */
        private final @NotNull String ownerId;
        private final @NotNull AttributeScope scope;
        private final @NotNull SettableFuture<Void> future;
        private final @NotNull Channel2 channel;
        private final @NotNull RetainedMessageService service;
        private final @NotNull ListeningExecutorService executor;
        private final @NotNull ClientScope clientScope;
        private final @NotNull NodeStateStore subscriptionProvider;

        BatchReadCallback(final @NotNull String clientId, final @NotNull String ownerId,
                                 final @NotNull AttributeScope scope,
                                 final @NotNull SettableFuture<Void> future,
                                 final @NotNull Channel2 channel,
                                 final @NotNull RetainedMessageService service,
                                 final @NotNull ListeningExecutorService executor,
                                 final @NotNull ClientScope clientScope,
                                 final @NotNull NodeStateStore subscriptionProvider) {

            this.clientId = clientId;
            this.ownerId = ownerId;
            this.scope = scope;
            this.future = future;
            this.channel = channel;
            this.service = service;
            this.executor = executor;
            this.clientScope = clientScope;
            this.subscriptionProvider = subscriptionProvider;
        }


        @Override
        public void onSuccess(final @NotNull ResultBuffer<ImmutableSet<Group>> buffer) {
            // A group is marked finished only if its owner resolves to this node: an owner equal
            // to ownerId gives true, and another node or a null owner gives false. The flags are
            // set on the groups in the buffer before any request is built.
            final ImmutableSet<Group> groups = buffer.getValue();
            for (final Group group : groups) {
                final String owner = clientScope.resolveOwner(group.getName(), false);
                group.setFinished(owner != null && owner.equals(ownerId));
            }

            // The version string is looked up by the target id, and the request is built only
            // after it arrives.
            final ListenableFuture<String> versionFuture = subscriptionProvider.fetchValue(clientId);
            Futures.addCallback(versionFuture, MappedFutures.map(new ResultMapper<String>() {

                @Override
                public void mapResult(final String version) {
                    final QueueReplicateAllRequest badRequest = new QueueReplicateAllRequest(groups);
                    final ListenableFuture<ReplicationStatus> statusFuture;
                    // the request format depends on the receiver's version
                    if (LocalNodeStateStore.compareVersions(version, VERSION_4_1_0) < 0) {
                        final QueueReplicateAllRequest40 request = new QueueReplicateAllRequest40(badRequest);
                        statusFuture = channel.send(request, clientId, ReplicationStatus.class,
                                executor).execute(new SessionPutAllAltTask(), executor);

                    } else if (LocalNodeStateStore.compareVersions(version, VERSION_4_1_1) <= 0) {
                        final QueueReplicateAllRequest41 request = new QueueReplicateAllRequest41(badRequest);
                        statusFuture = channel.send(request, clientId, ReplicationStatus.class,
                                executor).execute(new SessionPutAllRetryTask(), executor);

                    } else if (LocalNodeStateStore.compareVersions(version, VERSION_4_2_1_1) < 0) {
                        final QueueReplicateAllRequest421 request = new QueueReplicateAllRequest421(badRequest);
                        statusFuture = channel.send(request, clientId, ReplicationStatus.class,
                                executor).execute(new SessionPutAllFallbackTask(), executor);
                    } else {
                        statusFuture = channel.send(badRequest, clientId, ReplicationStatus.class,
                                executor).execute(new SessionPutAllTask(), executor);
                    }

                    // A single cursor state decides the end here, not a per-bucket map. On END the
                    // caller's future follows statusFuture through toVoid, so the status value
                    // itself is not passed on.
                    if (buffer.getQueue().getState() == BatchedReadCursor.CursorState.END) {
                        future.setFuture(FutureUtils.toVoid(statusFuture));
                    } else {
                        Futures.addCallback(statusFuture, MappedFutures
                                        .map(new ResultMapper<ReplicationStatus>() {
                                            @Override
                                            public void mapResult(final @Nullable ReplicationStatus response) {
                                                // STOP ends this bucket's loop with null; anything
                                                // else reads the next batch.
                                                if (response != null && response.equals(ReplicationStatus.STOP)) {
                                                    future.set(null);
                                                } else {
                                                    // Same buffer again, so the next read continues from
                                                    // its cursor position.
                                                    service.loadClientBucketBatch(clientId, scope, future, buffer);
                                                }
                                            }
                                        }).to(new FutureResultHandler<ReplicationStatus>(future)),
                                MoreExecutors.directExecutor());
                    }
                }
            }).to(new FutureResultHandler<String>(future)), MoreExecutors.directExecutor());

        }

        @Override
        public void onFailure(final Throwable t) {
            // A failed buffer read ends this bucket's loop with that failure.
            future.setException(t);
        }
    }
}
