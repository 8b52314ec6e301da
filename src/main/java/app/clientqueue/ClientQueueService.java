package app.clientqueue;

import app.queue.request.ReplicatePollTask;
import app.queue.request.ReplicateOfferTask;
import app.queue.request.RemoveInFlightMarkerReplicateTask;
import app.queue.request.RemoveReplicateTask;
import app.queue.request.SharedRemoveReplicateTask;
import app.queue.request.PublishAvailableTask;
import queuetask.PublishTask;
import queuetask.RemoveQueueReplicateTask;
import queuetask.SubscribeReplicateTask;
import queuetask.BatchPublishTask;
import queuetask.BatchPublishCompleteTask;
import queuetask.UnregisterQueueTask;
import queuetask.PublishCompleteTask;

import queue.QueueRemoveRequest;
import queue.QueueAcknowledgeRequest;
import queue.QueueRemoveAllQos0Request;
import queue.QueuePutRequest;
import queue.QueuePubrelAddRequest;
import queue.QueuePubrelReplicationRequest;
import queue.QueueAddReplicationRequest;
import queue.QueueAddRequest;
import queue.QueueBatchedAddReplicationRequest;
import queue.QueueBatchedAddRequest;
import queue.QueueUnregisterRequest;
import queue.FlagHolder;
import queue.QueueSharedRemoveReplicationRequest;
import queue.SharedPublishAvailableRequest;
import queue.QueueReplicateAllRequest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;
import annotations.Nullable;

import futures.FutureUtils;

import clock.VectorClock;
import vectorclock.VectorClockComparator;

import cluster.dispatch.ClusterConfigProvider;

import topictree.TopicTreeService;

import app.config.ConfigReader;
import config.QueueConfig;

import app.kind.ClusterManager;
import app.response.AsyncRequest;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.ResultBuffer;

import clientsession.AttributeValue;

import publish.PublishMessage;
import publish.PublishFactory;

import pubrel.PubrelPacket;

import subscriber.Subscriber;

import app.binding.ClientSessionStore;
import app.binding.SharedSubscriptionManager;
import app.binding.ResolvedSharedSubscription;

import app.binding2.SharedExecutor;

import persistence.api.SessionStore;

import app.row.BatchedReadCursor;
import buckets.BucketRouter;

import messagedrop.MessageDropHandler;

import backend.Backend;
import mqtt.Qos;

import errors.ErrorReporter;
import util.FutureTransformer;

import payload.PayloadMissingException;
import time.TimeCalculator;

import scope.ClientScope;

import qualifiers.Qualifier;

import channel.Channel2;
import rpc.RequestProvider;

import storage.BaseAttributeStore;
import common.AttributeScope;
import buckets.BucketCoordinator;
import buckets.BucketExecutor;
import buckets.KeyClockMap;
import storage.Serializer2;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client queues and shared subscription queues. Every local change of a queue ticks the vector clock
 * of that queue and is replicated to other nodes; replicated changes are applied after comparing
 * the vector clocks.
 */
@LazySingleton
public class ClientQueueService extends BaseAttributeStore implements AsyncEntryStore,  QueueStore {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(ClientQueueService.class);

    /**
     * The value pollShared fills into every slot of the landmark it passes to poll.
     */
    public static final int DEFAULT_SHARD = 1;

    @NotNull
    private final EntryStore persistence;

    @NotNull
    private final Channel2 requestDispatcher;

    @NotNull
    private final BucketExecutor queueLocks;

    @NotNull
    private final VectorClockComparator conflictResolver;

    @NotNull
    private final QueueConfig config;

    @NotNull
    private final ListeningExecutorService executor;

    @NotNull
    final BucketCoordinator executorProvider;

    @NotNull
    private final TimeCalculator messageQuota;

    @NotNull
    private final SharedSubscriptionManager sharedSubscriptionTopics;

    @NotNull
    final ClientSessionStore remoteClientLookup;

    @NotNull
    private final SessionStore shardRouter;

    @NotNull
    private final MessageDropHandler subscriptionStore;

    @NotNull
    private final TopicTreeService subscriptionNotifier;

    /**
     * Used with BucketRouter.bucketFor to map a queue ID to its bucket, both for lockless reads
     * and in forget.
     */
    private final int bucketCount;

    /**
     * A shared poll that returns at least this many publishes sends another availability
     * notification.
     */
    private final int pollBatchSize;

    /**
     * When true, local adds and PUBREL adds complete only after replication and fail with it. When
     * false they complete once stored locally.
     */
    private final boolean acknowledgeAfterReplication;

    /**
     * One clock per queue key. Every local change ticks it inside that queue's lock, and
     * replicated changes are compared against it.
     */
    @VisibleForTesting
    @NotNull
    final KeyClockMap<QueueKey> vectorClocks;

    private final RequestProvider<Void, QueueSharedRemoveReplicationRequest> addSharedSubscriberFactory;

    private final RequestProvider<Void, QueuePutRequest> removeSharedSubscriberFactory;

    private final RequestProvider<Void, QueueAddReplicationRequest> publishFactory;

    private final RequestProvider<Void, QueueRemoveRequest> removeQueueFactory;

    private final RequestProvider<Void, QueuePubrelAddRequest> pubrelAddFactory;

    private final RequestProvider<Void, QueuePubrelReplicationRequest> subscribeFactory;

    private final RequestProvider<Void, QueueAcknowledgeRequest> ackFactory;

    private final RequestProvider<Void, QueueRemoveAllQos0Request> clearQosZeroFactory;

    private final RequestProvider<Void, QueueBatchedAddReplicationRequest> batchPublishFactory;


    /**
     * Shared queue IDs that forget marked as cleanup candidates. Local and replicated adds and
     * merge clear the mark, and a cleanup purges only queues still marked. The set is concurrent
     * because bucket tasks and callbacks both change it.
     */
    @VisibleForTesting
    final Set<String> inFlightQueueIds = ConcurrentHashMap.newKeySet();

    @Inject
    public ClientQueueService(@NotNull final EntryStore persistence, @NotNull final ClusterConfigProvider clusterConfigProvider, @Qualifier @NotNull final ClientScope scope, @NotNull final Channel2 channel, @NotNull final BucketCoordinator bucketCoordinator, @NotNull final TimeCalculator timeCalculator, @NotNull final Serializer2 serializer, @NotNull final VectorClockComparator conflictResolver, @NotNull final QueueConfig config, @SharedExecutor @NotNull final ListeningExecutorService listeningExecutorService, @NotNull final ConfigReader configReader, @NotNull final SharedSubscriptionManager sharedSubscriptionTopics, @NotNull final ClientSessionStore remoteClientLookup, @NotNull final SessionStore shardRouter, @NotNull final MessageDropHandler subscriptionStore, @NotNull final TopicTreeService subscriptionNotifier, @NotNull final ClusterStateNotifier clusterStateNotifier) {
        super(scope, channel, clusterConfigProvider.getClusterConfig().getReplicationFactor());

        this.persistence = persistence;
        requestDispatcher = channel;
        queueLocks = bucketCoordinator.getBucketExecutor();
        executorProvider = bucketCoordinator;
        messageQuota = timeCalculator;
        vectorClocks = new KeyClockMap<>(serializer, channel::getLocalNodeId);
        this.conflictResolver = conflictResolver;
        this.config = config;
        executor = listeningExecutorService;
        this.sharedSubscriptionTopics = sharedSubscriptionTopics;
        this.remoteClientLookup = remoteClientLookup;
        // Read once here, so later config changes do not affect this instance.
        bucketCount = configReader.getInt("persistence.bucket.count");
        pollBatchSize = configReader.getInt("publish.poll-batch-size");
        acknowledgeAfterReplication = configReader.getBoolean("acknowledge.after.replication");
        this.shardRouter = shardRouter;
        this.subscriptionStore = subscriptionStore;
        this.subscriptionNotifier = subscriptionNotifier;

        // Each supplier builds a new task for every replication result it handles.
        addSharedSubscriberFactory = () -> new SharedRemoveReplicateTask(this);
        removeSharedSubscriberFactory = () -> new RemoveInFlightMarkerReplicateTask(this);
        publishFactory = () -> new PublishTask(this);
        removeQueueFactory = () -> new RemoveQueueReplicateTask(this);
        pubrelAddFactory = () -> new RemoveReplicateTask(this);
        subscribeFactory = () -> new SubscribeReplicateTask(this);
        ackFactory = () -> new ReplicatePollTask(this);
        clearQosZeroFactory = () -> new ReplicateOfferTask(this);
        batchPublishFactory = () -> new BatchPublishTask(this);

        clusterStateNotifier.register(ClusterState.DEAD, (n, s) -> removeSharedSubscriptions(s));

        // the DEAD handler is registered before the RUNNING handler
        clusterStateNotifier.register(ClusterState.DEAD, new DeadNodeQueueHandler(this, channel, scope, persistence, queueLocks, vectorClocks, bucketCount));
        clusterStateNotifier.register(ClusterState.RUNNING, new RunningNodeQueueHandler(this, channel, scope, persistence, queueLocks, vectorClocks, bucketCount));
    }

    /**
     * Registers the queue hand-over of a merge: a queue held here (a message may have been queued here during the split)
     * goes to its owner in the merged cluster if that is another node, which merges it into its copy. The ring of
     * running nodes lacks this node while it merges, so the owner is taken from the ring with this node on it.
     */
    @Inject
    void registerMergeTask(final ClusterManager clusterManager) {
        clusterManager.addMergeTask(() -> {
            final String local = requestDispatcher.getLocalNodeId();
            final ClientScope merged = new ClientScope(ImmutableSet.<String>builder().addAll(clientScope.getNodeIds()).add(local).build());
            return FutureUtils.voidFuture(Futures.allAsList(queueLocks.submitToAll((bucket, indexes, counter) -> {
                final Map<String, ImmutableSet.Builder<Group>> queuesByOwner = new HashMap<>();
                for (final QueueKey key : persistence.collectAddressesInBucket(id -> true, bucket)) {
                    final String owner = merged.getOwner(key.getQueueId());
                    if (!local.equals(owner)) {
                        queuesByOwner.computeIfAbsent(owner, ignored -> ImmutableSet.builder()).add(new Group(key.getQueueId(), key.isShared(),
                                vectorClocks.getOrCreate(key).copy(), persistence.listAllEntries(key.getQueueId(), key.isShared(), bucket)));
                    }
                }
                queuesByOwner.forEach((owner, queues) -> FutureUtils.ignoreResult(requestDispatcher.send(new QueueReplicateAllRequest(queues.build()),
                        owner, Object.class).execute(new AsyncRequest<Object, QueueReplicateAllRequest>() {
                        })));
                return null;
            })));
        });
    }

    /**
     * Appends a {@link PublishMessage} to a client queue or a shared subscription queue.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @param publish     a single PUBLISH to add.
     * @return {@link ListenableFuture} that finishes when queueing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleInsert(@NotNull final String queueId, final boolean shared, @NotNull final PublishMessage publish) {
        return scheduleInsertFlagged(queueId, shared, publish, false, false);
    }

    /**
     * Appends under the queue lock and ticks the clock only when something was stored, then
     * replicates. When nothing is stored the future completes with null and nothing is replicated.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleInsertFlagged(@NotNull final String queueId, final boolean shared, @NotNull
            final PublishMessage publish, final boolean encrypted, final boolean forwarded) {
        // Argument errors come back as a failed future rather than being thrown.
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(publish, "Publish must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(queueId, (bucket, indexes, bucketId) -> {
            // A shared queue that gets a new message loses its in-flight mark, so a cleanup
            // started by forget will not purge it.
            if (shared) {
                inFlightQueueIds.remove(queueId);
            }

            // False means nothing was stored. Returning null then skips the notification, the tick
            // and replication.
            if (!persistence.tryAppendTagged(queueId, shared, publish, config.getTimeout(), config.getMode(), true, encrypted, bucket, !forwarded, null)) {
                return null;
            }

            // A count of 1 right after the append means the queue was empty before, so
            // notification happens only on the change from empty to non-empty.
            if (persistence.countEntries(queueId, shared, bucket) == 1) {
                notifyQueueNotEmpty(queueId, shared);
            }

            // The tick happens inside the lock, so clock order follows storage order for this
            // queue.
            return vectorClocks.tick(new QueueKey(queueId, shared), requestDispatcher.now());
        }, clock -> {
            if (clock == null) {
                future.set(null);
                return;
            }

            final ListenableFuture<Void> replicationFuture = replicateAdd(queueId, shared, publish,
                    config.getTimeout(), config.getMode(), clock, encrypted);

            // With the flag set the caller waits for replication and sees its failure. Otherwise
            // the caller is done after the local store and replication failures are dropped.
            if (acknowledgeAfterReplication) {
                future.setFuture(replicationFuture);
            } else {
                FutureUtils.ignoreResult(replicationFuture);
                future.set(null);
            }
        }, future::setException);

        return future;
    }

    /**
     * Batch form of addPublish. Only the publishes that appendAll accepts are replicated.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleInsertAll(
            @NotNull final String queueId,
            final boolean shared,
            @NotNull final List<PublishMessage> publishes,
            final boolean encrypt) {
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(publishes, "Publish must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(queueId, (bucket, indexes, bucketId) -> {
            if (shared) {
                inFlightQueueIds.remove(queueId);
            }

            // This must be read before appendAll, because afterwards an empty queue cannot be told
            // apart. Example: 3 publishes into an empty queue leave a count of 3.
            final boolean wasEmpty = persistence.countEntries(queueId, shared, bucket) == 0;
            final List<PublishMessage> acceptedPublishes = persistence.appendAll(queueId, shared, publishes,
                    config.getTimeout(), config.getMode(), true, encrypt, bucket);

            // When nothing is accepted there is no notification, no tick and no replication, and
            // the future completes with null.
            if (acceptedPublishes.isEmpty()) {
                return null;
            }

            if (wasEmpty) {
                notifyQueueNotEmpty(queueId, shared);
            }

            final VectorClock vectorClock = vectorClocks.tick(new QueueKey(queueId, shared), requestDispatcher.now());
            // The accepted subset is replicated, not the input list.
            return new ValueWithClock<>(acceptedPublishes, vectorClock);
        }, result -> {
            if (result == null) {
                future.set(null);
                return;
            }

            final ListenableFuture<Void> replicationFuture = replicateAddAll(queueId, shared, result.getValue(),
                    config.getTimeout(), config.getMode(), result.getClock(), encrypt);

            if (acknowledgeAfterReplication) {
                future.setFuture(replicationFuture);
            } else {
                FutureUtils.ignoreResult(replicationFuture);
                future.set(null);
            }
        }, future::setException);

        return future;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> enqueue(
            @NotNull final String queueId,
            final boolean shared,
            @NotNull final PublishMessage publish,
            final boolean encrypt,
            final boolean forwarded) {

        // The add is sent to the node that partitionFor picks for this queue ID.
        final String masterNodeId = partitioner.partitionFor(queueId);

        final QueueAddRequest request = new QueueAddRequest(queueId, shared, publish, encrypt, forwarded);
        return requestDispatcher.send(request, masterNodeId, Void.class)
                .execute(new PublishCompleteTask(this));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> forwardAddAll(
            @NotNull final String queueId,
            final boolean shared,
            @NotNull final List<PublishMessage> publishes,
            final boolean encrypt) {

        // A one-element batch is sent as a single add with forwarded false. Any other size, zero
        // included, goes out as a batch.
        if (publishes.size() == 1) {
            return enqueue(queueId, shared, publishes.get(0), encrypt, false);
        }

        final String masterNodeId = partitioner.partitionFor(queueId);

        final QueueBatchedAddRequest request = new QueueBatchedAddRequest(queueId, shared, publishes, encrypt);
        return requestDispatcher.send(request, masterNodeId, Void.class)
                .execute(new BatchPublishCompleteTask(this));
    }

    /**
     * Sends a request to the node of the client's session if that session is active.
     *
     * @param clientId client ID.
     * @return {@link ListenableFuture} that finishes when the request is done, or immediately without an active session.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> notifyPublishAvailable(@NotNull final String clientId) {
        final QueueUnregisterRequest request = new QueueUnregisterRequest(clientId);

        final AttributeValue value = shardRouter.find(clientId);

        if (value != null && value.isActive()) {
            // The request goes to the ID from the stored value, on the executor chosen for the
            // client ID.
            return requestDispatcher.send(request, value.getClientId(), Void.class, executorProvider.executorFor(clientId))
                    .execute(new UnregisterQueueTask(this));
        }

        return Futures.immediateFuture(null);
    }

    /**
     * Notifies the nodes of the subscribers of a shared queue that messages are available.
     *
     * @param queueId shared queue shard.
     * @return {@link ListenableFuture} completed with a void result when all nodes are notified.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> notifySharedPublishAvailable(@NotNull final String queueId) {
        // Subscribers are looked up under the queue ID without its shard suffix.
        final String shardId = sharedSubscriptionTopics.stripShardSuffix(queueId);
        final ListenableFuture<ImmutableSet<Subscriber>> shardFuture = sharedSubscriptionTopics.getSubscribers(shardId);

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(shardFuture, new FutureCallback<ImmutableSet<Subscriber>>() {
            @Override
            public void onSuccess(@NotNull final ImmutableSet<Subscriber> subscribers) {

                // Queue IDs with the "consumer#" prefix go only to the one partition that
                // partitionFor picks. The subscriber set is waited for but not used.
                if (queueId.startsWith("consumer#")) {
                    final String partition = partitioner.partitionFor(queueId);
                    final ListenableFuture<Void> taskFuture = sendSharedPublishAvailable(partition, queueId);
                    future.setFuture(taskFuture);
                } else if (subscribers.size() >= partitioner.getPartitionCount()) {
                    final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
                    for (final String partition : partitioner.getPartitions()) {
                        final ListenableFuture<Void> taskFuture = sendSharedPublishAvailable(partition, queueId);
                        builder.add(taskFuture);
                    }

                    future.setFuture(FutureUtils.allAsList(builder.build()));
                } else {
                    // With fewer subscribers each session is looked up. One failed lookup fails
                    // the whole notification through Futures.allAsList.
                    final ImmutableList.Builder<ListenableFuture<AttributeValue>> clientBuilder = ImmutableList.builder();
                    for (final Subscriber subscriber : subscribers) {
                        clientBuilder.add(remoteClientLookup.lookup(subscriber.getClientId()));
                    }

                    // only the nodes of active sessions are notified
                    final ListenableFuture<List<AttributeValue>> allClientData = Futures.allAsList(clientBuilder.build());
                    Futures.addCallback(allClientData, new FutureCallback<List<AttributeValue>>() {
                        @Override
                        public void onFailure(final Throwable throwable) {
                            future.setException(throwable);
                        }

                        @Override
                        public void onSuccess(@NotNull final List<AttributeValue> result) {
                            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
                            // Targets are collected in a set, so subscribers sharing a target get
                            // a single request. Example: 3 active subscribers on 2 targets give 2
                            // requests.
                            final ImmutableSet.Builder<String> targetBuilder = ImmutableSet.builder();

                            for (final AttributeValue activeValue : result) {
                                // Missing or inactive sessions get no request.
                                if (activeValue != null && activeValue.isActive()) {
                                    targetBuilder.add(activeValue.getClientId());
                                }
                            }

                            final ImmutableSet<String> targets = targetBuilder.build();
                            for (final String clientId : targets) {
                                final ListenableFuture<Void> taskFuture = sendSharedPublishAvailable(clientId, queueId);

                                builder.add(taskFuture);
                            }

                            future.setFuture(FutureUtils.allAsList(builder.build()));
                        }
                    }, executorProvider.executorFor(queueId));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable e) {
                future.setException(e);
            }
        }, executorProvider.executorFor(queueId));

        return future;
    }

    /**
     * The slice is the request target. The executor is chosen by queue ID, not by target.
     */
    @NotNull
    public ListenableFuture<Void> sendSharedPublishAvailable(@NotNull final String slice, @NotNull final String queueId) {
        final SharedPublishAvailableRequest request = new SharedPublishAvailableRequest(queueId);

        return requestDispatcher.send(request, slice, Void.class, executorProvider.executorFor(queueId))
                .execute(new PublishAvailableTask());
    }

    /**
     * Applies a replicated single PUBLISH to a queue after comparing the vector clocks.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @param message     a single PUBLISH to add.
     * @param vectorClock the vector clock of the queue on the node where the message originates from.
     * @return {@link ListenableFuture} that finishes when queueing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleInsertWithMode(@NotNull final String queueId, final boolean shared,
                                           @NotNull final PublishMessage message, final long ttl,
                                           @NotNull final QueueConfig.Mode queueSize,
                                           @NotNull final VectorClock vectorClock,
                                           final boolean encrypted) {
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(message, "Publish must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, shared);

        // The comparison and the write run under the queue lock, so they see the same clock.
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onOlder() {
                    // An older change is not stored, so its quota sequence is released.
                    messageQuota.release(message.getSequence());
                }

                @Override
                public void onNewer() {
                    // Newer and conflicting changes are both stored. Unlike a local add, no tick
                    // and no notification happen here.
                    if (shared) {
                        inFlightQueueIds.remove(queueId);
                    }

                    persistence.tryAppend(queueId, shared, message, ttl, queueSize, false, encrypted, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queued add for queue ID {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);
                    if (shared) {
                        inFlightQueueIds.remove(queueId);
                    }

                    persistence.tryAppend(queueId, shared, message, ttl, queueSize, false, encrypted, bucket);
                }
            });

            return null;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Void> scheduleInsertAllWithMode(@NotNull final String queueId, final boolean shared,
                                              @NotNull final List<PublishMessage> messages, final long ttl,
                                              @NotNull final QueueConfig.Mode queueSize,
                                              @NotNull final VectorClock vectorClock,
                                              final boolean encrypted) {
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(messages, "Publishes must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, shared);

        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onOlder() {
                    // Every message of an older batch releases its quota sequence.
                    for (final PublishMessage message : messages) {
                        messageQuota.release(message.getSequence());
                    }
                }

                @Override
                public void onNewer() {
                    if (shared) {
                        inFlightQueueIds.remove(queueId);
                    }

                    persistence.appendAll(queueId, shared, messages, ttl, queueSize, false, encrypted, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for batched queued add for queue ID {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);

                    if (shared) {
                        inFlightQueueIds.remove(queueId);
                    }

                    persistence.appendAll(queueId, shared, messages, ttl, queueSize, false, encrypted, bucket);
                }
            });

            return null;
        });
    }

    /**
     * Replicates storing a message for a queue.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @param message     a single PUBLISH message.
     * @param vectorClock the vector clock of the queue on this node.
     * @return a {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateAdd(@NotNull final String queueId, final boolean shared,
                                               @NotNull final PublishMessage message, final long timeout,
                                               @NotNull final QueueConfig.Mode queueSize,
                                               @NotNull final VectorClock vectorClock,
                                               final boolean encrypted) {
        final QueueAddReplicationRequest request = new QueueAddReplicationRequest(queueId, shared, message, timeout,
                queueSize, vectorClock, encrypted);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(queueId));
        return FutureTransformer.transform(future, publishFactory, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<Void> replicateAddAll(
            @NotNull final String queueId,
            final boolean shared,
            @NotNull final List<PublishMessage> publishes,
            final long timeout,
            @NotNull final QueueConfig.Mode queueSize,
            @NotNull final VectorClock vectorClock,
            final boolean encrypted) {

        final QueueBatchedAddReplicationRequest request = new QueueBatchedAddReplicationRequest(queueId, shared,
                publishes, timeout, queueSize, vectorClock, encrypted);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(queueId));
        return FutureTransformer.transform(future, batchPublishFactory, MoreExecutors.directExecutor());
    }

    /**
     * Fetches messages from a queue and replicates the readout.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @return {@link ListenableFuture} completed with the fetched messages, or {@code null} if the queue is empty.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> scheduleFetchEntriesByIds(@NotNull final String queueId, final boolean shared,
                                                                @NotNull final ImmutableIntArray landmark,
                                                                final long queueSize, @Nullable final String acknowledge) {
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(landmark, "Message ID's must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final SettableFuture<ImmutableList<PublishMessage>> future = SettableFuture.create();

        // The read, the empty check and the tick share one lock, so the replicated clock belongs
        // to exactly this read.
        queueLocks.execute(queueId, (bucket, buckets, bucketId) -> {
            final ImmutableList<PublishMessage> storedPublishes = persistence.fetchEntriesByIds(queueId, shared,
                    landmark, queueSize, acknowledge, bucket);

            // Publishes whose payload is gone are dropped from the result and removed from the
            // queue through the regular remove path.
            final ImmutableList<PublishMessage> publishes = removeMissingPayloads(storedPublishes, queueId, shared);

            if (publishes.isEmpty()) {
                // The future gets null only when the queue holds nothing. Otherwise it gets an
                // empty list.
                final boolean actuallyEmpty = persistence.countEntries(queueId, shared, bucket) == 0;
                // The clock is not ticked when nothing was read, so no replication follows.
                final VectorClock vectorClock = vectorClocks.getOrCreate(new QueueKey(queueId, shared));
                return new ValueWithClock<>(actuallyEmpty ? null : ImmutableList.<PublishMessage>of(), vectorClock);
            } else {
                final VectorClock vectorClock = vectorClocks.tick(new QueueKey(queueId, shared), requestDispatcher.now());
                return new ValueWithClock<>(publishes, vectorClock);
            }
        }, result -> {
            final ImmutableList<PublishMessage> publishes = result.getValue();
            if (publishes == null || publishes.isEmpty()) {
                future.set(publishes);
                return;
            }

            // A read that fills the batch can leave more messages behind, so the other subscribers
            // of the shared queue are notified. Example: with pollBatchSize 100, a read of 100
            // triggers it and a read of 99 does not.
            if (shared && publishes.size() >= pollBatchSize) {
                notifySharedPublishAvailable(queueId);
            }

            final ImmutableIntArray.Builder packetIds = ImmutableIntArray.builder();
            final ImmutableList.Builder<String> qos0Ids = ImmutableList.builder();
            final ImmutableList.Builder<String> uniqueIds = ImmutableList.builder();

            // QoS 0 entries are replicated by unique ID only. QoS 1 and 2 entries go by packet ID
            // and by unique ID at the same index.
            for (final PublishMessage publish : publishes) {
                if (publish.getQos() == Qos.AT_MOST_ONCE) {
                    qos0Ids.add(publish.getUniqueId());
                } else {
                    packetIds.add(publish.getPacketId());
                    uniqueIds.add(publish.getUniqueId());
                }
            }

            // Replication is never awaited here. The caller gets the publishes even if replication
            // fails, whatever acknowledgeAfterReplication says.
            final ListenableFuture<Void> coreFuture = replicateAcknowledge(queueId, shared, packetIds.build(),
                    uniqueIds.build(), qos0Ids.build(), result.getClock(), acknowledge);
            FutureUtils.ignoreResult(coreFuture);

            future.set(publishes);
        }, future::setException);

        return future;
    }

    /**
     * Drops and removes publishes whose payload is missing.
     */
    @NotNull
    private <T extends Backend> ImmutableList<T> removeMissingPayloads(@NotNull final ImmutableList<T> payloads, @NotNull final String queueId, final boolean shared) {
        // This stays null until the first missing payload, so when nothing is dropped the input
        // list itself is returned without a copy.
        List<T> filteredPayloads = null;

        for (final T payload : payloads) {
            // Only PublishMessage entries have their payload loaded. Other entries always pass
            // through.
            if (payload instanceof PublishMessage) {
                final PublishMessage publish = (PublishMessage) payload;
                try {
                    publish.loadPayload();
                } catch (final PayloadMissingException exc) {
                    // The drop is reported with the topic and QoS number before the removal is
                    // started.
                    subscriptionStore.onDropped(queueId, publish.getTopic(), publish.getQos().getQosNumber());

                    // The removal goes through removeShared or removeByPacketId, which run their
                    // own locked task and replicate the removal.
                    if (shared) {
                        scheduleSetOwner(queueId, publish.getUniqueId());
                    } else {
                        scheduleFetchStatus(queueId, publish.getPacketId());
                    }

                    if (filteredPayloads == null) {
                        filteredPayloads = new ArrayList<>(payloads);
                    }

                    // Removes the first entry in the copy that is equal to this one.
                    filteredPayloads.remove(payload);
                }
            }
        }

        return filteredPayloads == null ? payloads : ImmutableList.copyOf(filteredPayloads);
    }

    /**
     * Fetches messages from a shared subscription queue.
     *
     * @param sharedFilter shard ID for the shared subscription filter.
     * @param shards       number of messages to request.
     * @param queueSize    the number of messages to fetch.
     * @return {@link ListenableFuture} completed with the fetched messages.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> scheduleFetchOffsets(@NotNull final String sharedFilter, final int shards, final long queueSize, @Nullable final String acknowledge) {
        // Unlike poll, a null filter throws here instead of returning a failed future.
        Preconditions.checkNotNull(sharedFilter, "Shared subscription shard must not be null");

        // Example: shards 3 gives the landmark [1, 1, 1], and shards 0 gives an empty one. A
        // negative value makes ImmutableIntArray.builder throw IllegalArgumentException.
        final ImmutableIntArray.Builder builder = ImmutableIntArray.builder(shards);

        for (int i = 0; i < shards; i++) {
            builder.add(DEFAULT_SHARD);
        }

        return scheduleFetchEntriesByIds(sharedFilter, true, builder.build(), queueSize, acknowledge);
    }

    /**
     * Replicates the readout of messages from a queue.
     *
     * @param queueId   client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared    {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @param qos0Ids   {@link ImmutableList} of unique IDs of QoS 0 PUBLISH messages.
     * @param uniqueIds {@link ImmutableList} of unique IDs of QoS 1 and 2 PUBLISH messages.
     * @return a {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateAcknowledge(@NotNull final String queueId, final boolean shared,
                                                      @NotNull final ImmutableIntArray packetIds,
                                                      @NotNull final ImmutableList<String> uniqueIds,
                                                      @NotNull final ImmutableList<String> qos0Ids,
                                                      @NotNull final VectorClock vectorClock,
                                                      @Nullable final String acknowledge) {
        final QueueAcknowledgeRequest request = new QueueAcknowledgeRequest(queueId, shared, packetIds,
                uniqueIds, qos0Ids, vectorClock, acknowledge);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(queueId));
        return FutureTransformer.transform(future, ackFactory, MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated readout of messages to a queue.
     *
     * @param queueId      client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared       {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @param packetIds    {@link ImmutableIntArray} of packet IDs of the read messages.
     * @param uniqueIds    {@link ImmutableList} of unique IDs of QoS 1 and 2 PUBLISH messages.
     * @param qos0Ids      {@link ImmutableList} of unique IDs of QoS 0 PUBLISH messages.
     * @param vectorClock  the vector clock of the queue on the node that sent the request.
     * @return a {@link ListenableFuture} that is finished when the readout is applied.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicatePoll(
            @NotNull final String queueId,
            final boolean shared,
            @NotNull final ImmutableIntArray packetIds,
            @NotNull final ImmutableList<String> uniqueIds,
            @NotNull final ImmutableList<String> qos0Ids,
            @NotNull final VectorClock vectorClock,
            @Nullable final String acknowledge) {
        try {
            Preconditions.checkNotNull(queueId, "Queue ID must not be null");
            Preconditions.checkNotNull(packetIds, "Packet IDs must not be null");
            Preconditions.checkNotNull(uniqueIds, "Qos 1 and 2 unique IDs must not be null");
            Preconditions.checkNotNull(qos0Ids, "Qos 0 unique IDs must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, shared);

        return queueLocks.submit(queueId, (bucket, buckets, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {

                @Override
                public void onNewer() {
                    // On newer and on conflict alike, QoS 0 entries are removed by their unique
                    // IDs.
                    persistence.removeKeys(queueId, shared, qos0Ids, bucket);
                    persistence.writeOffsets(queueId, shared, packetIds, acknowledge, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queue read for queue ID {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);

                    persistence.removeKeys(queueId, shared, qos0Ids, bucket);
                    // On conflict the QoS 1 and 2 unique IDs are passed along with the packet IDs.
                    persistence.writeOffsetsWithKeys(queueId, shared, packetIds, uniqueIds, acknowledge, bucket);
                }
            });

            return null;
        });
    }

    /**
     * Fetches the entries of a queue that are in flight under one of the given packet ids (no ids:
     * every entry with a packet id, PUBLISH or PUBREL), in queue order, without changing the queue.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableList<Backend>> fetchInflight(@NotNull final String queueId, final boolean shared,
                                                                  @NotNull final ImmutableIntArray packetIds) {
        Preconditions.checkNotNull(queueId, "Queue ID must not be null");
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> persistence.listEntries(queueId, shared, 0, 0, bucket).stream()
                .filter(entry -> entry.getPacketId() != 0 && (packetIds.isEmpty() || packetIds.contains(entry.getPacketId())))
                .collect(ImmutableList.toImmutableList()));
    }

    /**
     * Fetches entries of a client queue without removing them.
     *
     * @param queueId  client ID.
     * @return {@link ListenableFuture} completed with an {@link ImmutableList} of entries.
     */
    @Override
    @NotNull
    public ListenableFuture<ImmutableList<Backend>> scheduleFetchKeys(@NotNull final String queueId,
                                                         final long maxCount,
                                                         final int maxQos) {
        Preconditions.checkNotNull(queueId, "Client ID must not be null");
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> removeMissingPayloads(persistence.listEntries(queueId, false, maxQos, maxCount, bucket), queueId, false));
    }

    /**
     * Removes the entry with the given packet ID from a client queue and replicates the removal.
     *
     * @param clientId the client ID.
     * @return a future completed with a {@link FlagHolder} whose flag tells if the queue is empty afterwards.
     */
    @Override
    @NotNull
    public ListenableFuture<FlagHolder> scheduleFetchStatus(@NotNull final String clientId, final int maxQos) {
        Preconditions.checkNotNull(clientId, "Client ID must not be null");

        final QueueKey queueKey = new QueueKey(clientId, false);
        final SettableFuture<FlagHolder> future = SettableFuture.create();

        queueLocks.execute(clientId, (bucket, indexes, bucketId) -> {
            final String maybeClientId = persistence.removeByPacketId(clientId, maxQos, bucket);
            // The clock is ticked even when nothing was removed, so a replication request is
            // always sent.
            final VectorClock vectorClock = vectorClocks.tick(queueKey, requestDispatcher.now());

            // The flag reflects the count after the removal.
            final boolean emptyQueue = persistence.countEntries(clientId, false, bucket) == 0;
            return new ValueWithClock<>(new ClientQueueState(emptyQueue, maybeClientId), vectorClock);
        }, result -> {
            // Replication is not awaited, and its failure does not reach the caller.
            final ListenableFuture<Void> coreFuture = replicateRemoveByPacketId(clientId, maxQos, result.getValue().getClientId(), result.getClock());
            FutureUtils.ignoreResult(coreFuture);
            future.set(new FlagHolder(result.getValue().isEmptyQueue()));
        }, future::setException);

        return future;
    }

    /**
     * Adds a PUBREL to a client queue.
     *
     * @param clientId the client id of the queue.
     * @return {@link ListenableFuture} that is finished when adding is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleRemove(@NotNull final String clientId, final int maxQos) {
        return scheduleUpdate(clientId, maxQos, null, null, null);
    }

    /**
     * Adds a PUBREL to a client queue and replicates it.
     *
     * @param clientId  the client ID of the queue.
     * @return {@link ListenableFuture} that is finished when adding is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleUpdate(
            @NotNull final String clientId,
            final int maxQos,
            final Boolean encrypted,
            @Nullable final Long mostSignificantBits,
            @Nullable final Long leastSignificantBits) {
        Preconditions.checkNotNull(clientId, "Client must not be null");
        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(clientId, (bucket, indexes, bucketId) -> {
            // The returned ID is replicated so that a replica in conflict stores the PUBREL under
            // the same ID, as applyAddPubrel does.
            final String backendId = persistence.addPubrelForClient(clientId,
                    new PubrelPacket(maxQos, mostSignificantBits, leastSignificantBits), null, bucket, encrypted);
            final VectorClock vectorClock = vectorClocks.tick(new QueueKey(clientId, false),
                    requestDispatcher.now());

            return new ValueWithClock<>(backendId, vectorClock);
        }, result -> {
            final ListenableFuture<Void> coreFuture = replicateAddPubrel(clientId, maxQos, result.getValue(), result.getClock(), encrypted, mostSignificantBits, leastSignificantBits);

            if (acknowledgeAfterReplication) {
                future.setFuture(coreFuture);
            } else {
                FutureUtils.ignoreResult(coreFuture);
                future.set(null);
            }
        }, future::setException);

        return future;
    }

    /**
     * Replicates removing an entry by packet ID from a client queue.
     *
     * @param clientId    client ID as a string.
     * @param uniqueId    unique ID of the entry to remove.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveByPacketId(@NotNull final String clientId,
                                                           final int maxQos,
                                                           @NotNull final String uniqueId,
                                                           @NotNull final VectorClock vectorClock) {
        final QueuePubrelAddRequest request = new QueuePubrelAddRequest(clientId, maxQos, uniqueId, vectorClock);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(clientId));
        return FutureTransformer.transform(future, pubrelAddFactory, MoreExecutors.directExecutor());
    }

    /**
     * Replicates adding a PUBREL to a client queue.
     *
     * @param clientId    client ID as a string.
     * @param uniqueId    unique ID of the entry.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateAddPubrel(
            @NotNull final String clientId,
            final int maxQos,
            @Nullable final String uniqueId,
            @NotNull final VectorClock vectorClock,
            @Nullable final Boolean encrypted,
            @Nullable final Long mostSignificantBits,
            @Nullable final Long leastSignificantBits) {
        final QueuePubrelReplicationRequest request = new QueuePubrelReplicationRequest(clientId, maxQos, uniqueId,
                vectorClock, encrypted, mostSignificantBits, leastSignificantBits);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(clientId));
        return FutureTransformer.transform(future, subscribeFactory, MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated removal of an entry from a client queue.
     *
     * @param clientId    client ID as a string.
     * @param uniqueId    unique ID of the entry to remove.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemove(@NotNull final String clientId,
                                                       final int maxQos,
                                                       @Nullable final String uniqueId,
                                                       @NotNull final VectorClock vectorClock) {

        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(clientId, false);

        return queueLocks.submit(clientId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    persistence.removeByPacketId(clientId, maxQos, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queued remove for client {}. Local vector clock={}, request vector clock={}.", clientId, localVc, vectorClock);

                    // On conflict the entry is chosen by unique ID instead of by packet ID.
                    persistence.removeByUniqueId(clientId, maxQos, uniqueId, bucket);
                }
            });

            return null;
        });
    }

    /**
     * Applies a replicated PUBREL to a client queue.
     *
     * @param clientId    client ID as a string.
     * @param uniqueId    unique ID of the entry to add.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> applyAddPubrel(@NotNull final String clientId,
                                                final int maxQos,
                                                @Nullable final String uniqueId,
                                                @NotNull final VectorClock vectorClock,
                                                @Nullable final Boolean encrypted,
                                                @Nullable final Long mostSignificantBits,
                                                @Nullable final Long leastSignificantBits) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(clientId, false);

        return queueLocks.submit(clientId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    final PubrelPacket pubrelPacket = new PubrelPacket(maxQos, mostSignificantBits, leastSignificantBits);
                    persistence.addPubrelForClient(clientId, pubrelPacket, null, bucket, encrypted);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queued pubrel add for client {}. Local vector clock={}, request vector clock={}.", clientId, localVc, vectorClock);

                    final PubrelPacket pubrelPacket = new PubrelPacket(maxQos, mostSignificantBits,
                            leastSignificantBits);
                    // On conflict the originating ID is reused. On newer, null is passed, as in
                    // the local add.
                    persistence.addPubrelForClient(clientId, pubrelPacket, uniqueId, bucket, encrypted);
                }
            });

            return null;
        });
    }

    /**
     * Clears a queue on the local node and replicates the clearing.
     *
     * @param queueId client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared  {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @return a {@link ListenableFuture} that is finished when the queue is cleared.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleClear(@NotNull final String queueId, final boolean shared) {
        Preconditions.checkNotNull(queueId, "Queue ID must not be");

        final QueueKey queueKey = new QueueKey(queueId, shared);
        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(queueId, (bucket, indexes, bucketId) -> {
            persistence.purgeEntries(queueId, shared, bucket);
            // Ticked after the purge. Replication is not awaited.
            return vectorClocks.tick(queueKey, requestDispatcher.now());
        }, clock -> {
            final ListenableFuture<Void> coreFuture = replicateClear(queueId, shared, clock);
            FutureUtils.ignoreResult(coreFuture);
            future.set(null);
        }, future::setException);

        return future;
    }

    /**
     * Replicates clearing a queue.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @return a {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateClear(
            @NotNull final String queueId, final boolean shared,
            @NotNull final VectorClock vectorClock) {
        final QueueRemoveRequest request = new QueueRemoveRequest(queueId, shared, vectorClock);

        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(queueId));
        return FutureTransformer.transform(future, removeQueueFactory,
                MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated clearing of a queue.
     *
     * @param queueId     client ID (for client queues) or shared subscription shard (for shared queues).
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @return a {@link ListenableFuture} that is finished when the clearing is applied.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> applyClear(@NotNull final String queueId, final boolean shared,
                                            @NotNull final VectorClock vectorClock) {
        try {
            Preconditions.checkNotNull(queueId, "Queue id must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, shared);

        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    persistence.purgeEntries(queueId, shared, bucket);
                }

                // On conflict nothing is purged, so local entries stay.
                @Override
                public void onConflict() {
                    log.trace("Conflict for queued add for queue ID {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);
                }
            });

            return null;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Void> flushAsync() {
        return clearBuckets(persistence, queueLocks);
    }

    /**
     * Returns all entries of a queue.
     *
     * @param queueId the ID of the queue to fetch.
     * @param shared  {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     */
    @Override
    @NotNull
    public List<GroupEntry> listEntriesNow(@NotNull final String queueId, final boolean shared) {
        // Reads without the queue lock. The bucket is computed the same way as in forget.
        return persistence.listPending(queueId, shared, BucketRouter.bucketFor(queueId, bucketCount));
    }

    @Override
    @NotNull
    public Set<QueueKey> collectAddresses(@NotNull final AttributeScope scope, final boolean shared) {
        return persistence.collectAddresses(scope, shared);
    }

    @Override
    @NotNull
    public ListenableFuture<ResultBuffer<ImmutableSet<Group>>> scheduleCursorRead(@NotNull final AttributeScope scope, @NotNull final ResultBuffer<ImmutableSet<Group>> cursor) {
        try {
            Preconditions.checkNotNull(scope, "Persistence filter must not be null");
            Preconditions.checkNotNull(cursor, " Future cursor result must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        // The cursor's capacity selects the bucket that this task runs on.
        return queueLocks.submitToBucket(cursor.getCapacity(), (bucket, indexes, bucketId) -> {
            final ImmutableSet.Builder<Group> builder = ImmutableSet.builder();
            final Map<QueueKey, ImmutableList<GroupEntry>> entries = persistence.groupByAddress(scope, bucket, cursor.getQueue());

            for (final Map.Entry<QueueKey, ImmutableList<GroupEntry>> entry : entries.entrySet()) {
                final QueueKey queueKey = entry.getKey();

                final VectorClock vectorClock = vectorClocks.find(queueKey);
                // A clock with no entries gets the current time and is stored back, so every group
                // carries a timestamped clock.
                if (vectorClock.getEntries().isEmpty()) {
                    vectorClock.setTimestamp(requestDispatcher.now());
                    vectorClocks.put(queueKey, vectorClock);
                }

                builder.add(new Group(queueKey.getQueueId(), queueKey.isShared(), vectorClock, entry.getValue()));
            }

            // A queue emptied here (e.g. its entries acknowledged) is left only as its clock: it
            // goes along empty with the bucket's last batch, so it replaces an older copy as well.
            if (cursor.getQueue().getState() == BatchedReadCursor.CursorState.END) {
                for (final QueueKey queueKey : vectorClocks.keys()) {
                    if (BucketRouter.bucketFor(queueKey.getQueueId(), bucketCount) == bucket && scope.match(queueKey.getQueueId())
                            && persistence.countEntries(queueKey.getQueueId(), queueKey.isShared(), bucket) == 0) {
                        builder.add(new Group(queueKey.getQueueId(), queueKey.isShared(), vectorClocks.find(queueKey), ImmutableList.of()));
                    }
                }
            }

            cursor.setValue(builder.build());
            return cursor;
        });
    }

    @NotNull
    @Override
    public ListenableFuture<Void> createGroup(@NotNull final String queueId, final boolean shared, @NotNull final ImmutableList<GroupEntry> publishes, @NotNull final VectorClock vectorClock, final boolean encrypted) {
        try {
            Preconditions.checkNotNull(queueId, "Queue id must not be null");
            Preconditions.checkNotNull(publishes, "Messages must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, shared);

        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock currentClock = vectorClocks.getOrCreate(queueKey);

            // Ordered by the clocks: a queue the sender has seen every change of is replaced by the
            // sent one (so an entry removed there, e.g. acknowledged, does not come back), a sent
            // queue older than this one is dropped, and concurrent ones are merged.
            if (conflictResolver.dominates(currentClock, vectorClock)) {
                persistence.purgeEntries(queueId, shared, bucket);
            } else if (conflictResolver.dominates(vectorClock, currentClock)) {
                return null;
            }

            for (final GroupEntry entry : publishes) {
                final Backend payload = entry.getBackend();
                if (payload instanceof PublishMessage) {
                    final PublishMessage publish = (PublishMessage) payload;

                    // Each incoming publish gets a new sequence and timestamp from messageQuota
                    // before it is stored. The entries are changed in place.
                    final long newSequence = messageQuota.nextTimestamp(publish.getTimestamp(), 1L);
                    publish.assignTimestamp(messageQuota);
                    publish.setSequence(newSequence);
                }
            }

            log.trace("Merging queue for {}.", queueId);
            // The local clock absorbs the sender's clock and is stored back before the entries are
            // written.
            currentClock.merge(vectorClock);
            vectorClocks.put(queueKey, currentClock);

            // A shared queue that receives entries loses its in-flight mark, so a pending cleanup
            // will not purge it.
            if (shared) {
                inFlightQueueIds.remove(queueId);
            }

            final ImmutableList<GroupEntry> newEntries = mergeEntries(queueId, shared, publishes, bucket, encrypted);
            // Counted before storeEntries so that only the change from empty to non-empty, with at
            // least one incoming entry, triggers a notification.
            final int countBeforePublish = persistence.countEntries(queueId, shared, bucket);

            persistence.storeEntries(queueId, shared, newEntries, bucket);

            if (countBeforePublish == 0 && publishes.size() > 0) {
                notifyQueueNotEmpty(queueId, shared);
            }

            return null;
        });

    }

    private void notifyQueueNotEmpty(@NotNull final String queueId, final boolean shared) {
        final ListenableFuture<Void> future;

        if (shared) {
            future = notifySharedPublishAvailable(queueId);
        } else {
            future = notifyPublishAvailable(queueId);
        }

        FutureUtils.ignoreResult(future);
    }

    /**
     * Merges the stored entries of a queue with the given entries. Stored publishes get a new sequence.
     *
     * @param queueId   ID of the client queue (in case of a shared subscription the shard).
     * @param shared    {@code true} if this is a shared subscription.
     * @param messages  {@link ImmutableList} of entries to merge.
     * @param bucket    index of the bucket of the queue.
     * @param encrypted {@code true} if the given entries go before the stored ones when resolving conflicts.
     * @return {@link ImmutableList} of the merged entries, entries with a packet ID first.
     */
    @NotNull
    private ImmutableList<GroupEntry> mergeEntries(@NotNull final String queueId, final boolean shared,
                                                   @NotNull final ImmutableList<GroupEntry> messages, final int bucket,
                                                   final boolean encrypted) {
        // Runs inside the queue lock held by merge, so no local change of this queue can
        // interleave between reading and storing.
        final ImmutableList<GroupEntry> storedMessages = persistence.listAllEntries(queueId, shared, bucket);
        final ImmutableList.Builder<GroupEntry> mergedMessages = ImmutableList.builder();
        final ImmutableList.Builder<GroupEntry> updatedMessages = ImmutableList.builder();

        for (final GroupEntry message : storedMessages) {
            final Backend publish = message.getBackend();
            if (publish instanceof PublishMessage) {
                // Each stored publish is copied with a fresh timestamp derived from its own, not
                // changed in place. Non-publish entries are wrapped again unchanged with the same
                // offset and size.
                final long timestamp = messageQuota.nextTimestamp(((PublishMessage) publish).getTimestamp(), 1L);

                final GroupEntry newEntry = new GroupEntry(PublishFactory.copyWith((PublishMessage) publish,
                        timestamp, messageQuota), message.getTag(), message.isCached());
                updatedMessages.add(newEntry);
            } else {
                final GroupEntry newEntry = new GroupEntry(publish, message.getTag(), message.isCached());
                updatedMessages.add(newEntry);
            }
        }

        final ImmutableList<GroupEntry> updatedRemoteMessages = updatedMessages.build();

        List<GroupEntry> list1, list2;

        // The flag only chooses which side is left. Left entries win unique ID collisions because
        // resolveConflicts drops the right duplicate. With true the incoming entries win,
        // otherwise the stored ones.
        if (encrypted) {
            // These must be mutable copies because resolveConflicts removes through iterators,
            // which an ImmutableList rejects with UnsupportedOperationException.
            list1 = new ArrayList<>(messages);
            list2 = new ArrayList<>(updatedRemoteMessages);
        } else {
            list1 = new ArrayList<>(updatedRemoteMessages);
            list2 = new ArrayList<>(messages);
        }

        final ImmutableList<GroupEntry> changedEntries = resolveConflicts(list1, list2, shared);

        // Resulting order: left entries with a packet ID, then right ones, then the changed
        // entries, then left and right entries without a packet ID. Example: left [A/3, B/0] and
        // right [C/4, D/0] with no collisions give A, C, B, D.
        addEntriesWithPacketId(mergedMessages, list1);
        addEntriesWithPacketId(mergedMessages, list2);
        mergedMessages.addAll(changedEntries);
        addEntriesWithoutPacketId(mergedMessages, list1);
        addEntriesWithoutPacketId(mergedMessages, list2);

        return mergedMessages.build();
    }

    /**
     * Removes entries that collide by unique ID or packet ID from the lists and returns the entries that
     * replace them.
     */
    @NotNull
    private ImmutableList<GroupEntry> resolveConflicts(
            @NotNull final List<GroupEntry> leftMessages, @NotNull final List<GroupEntry> rightMessages,
            final boolean shared) {

        // Returns the entries to keep besides the two lists: copies of right publishes whose
        // packet ID clashes, and publishes moved off a clashing packet ID. Both lists are changed
        // in place through their iterators, and entries get their packet IDs rewritten, so callers
        // must pass mutable copies.
        final ImmutableList.Builder<GroupEntry> updatedMessages = ImmutableList.builder();

        final Iterator<GroupEntry> leftMessageIterator = leftMessages.iterator();
        while (leftMessageIterator.hasNext()) {
            final GroupEntry leftMessage = leftMessageIterator.next();
            final Backend leftEntry = leftMessage.getBackend();
            // For shared queues every left entry is reset to packet ID 0 when visited, so two
            // visited shared entries can only match by unique ID and never reach the packet ID
            // branch below.
            if (shared) {
                leftEntry.setPacketId(0);
            }

            final Iterator<GroupEntry> rightMessageIterator = rightMessages.iterator();
            while (rightMessageIterator.hasNext()) {
                final GroupEntry rightMessage = rightMessageIterator.next();
                final Backend rightEntry = rightMessage.getBackend();
                // Same reset for the right entry, done before the comparison below.
                if (shared) {
                    rightEntry.setPacketId(0);
                }

                // A unique ID match means the same publish is on both sides. The right one always
                // leaves its list, and the scan goes on over the rest of the right list without a
                // break.
                if (rightEntry instanceof PublishMessage &&
                        leftEntry instanceof PublishMessage &&
                        ((PublishMessage) rightEntry).getUniqueId().equals(((PublishMessage) leftEntry).getUniqueId())) {

                    final PublishMessage rightPublish = (PublishMessage) rightEntry;

                    // same publish on both sides: the right one is dropped
                    rightMessageIterator.remove();

                    // The right duplicate had no packet ID, so only its quota sequence is
                    // released. Example: left U1 with packet 5, right U1 with packet 0, gives left
                    // U1 with 5.
                    if (rightPublish.getPacketId() == 0) {
                        messageQuota.release(rightPublish.getSequence());
                    } else if (leftEntry.getPacketId() == 0) {
                        // The left entry takes over the right packet ID so it is not lost.
                        // Example: left U1 with packet 0, right U1 with packet 7, gives left U1
                        // with 7.
                        messageQuota.release(rightPublish.getSequence());
                        leftEntry.setPacketId(rightEntry.getPacketId());
                    } else if (leftEntry.getPacketId() == rightEntry.getPacketId()) {
                        // Equal packet IDs make this a plain duplicate, so only the right quota
                        // sequence is released.
                        messageQuota.release(rightPublish.getSequence());
                    } else {
                        // both packet IDs are set and differ: keep a copy of the right publish
                        final PublishMessage copiedPublish = new PublishFactory.PublishBuilder().from(rightPublish).withSequence(-1L).build();

                        // The copy carries sequence -1 and comes back as a changed entry, so both
                        // publishes stay in the merged queue. Example: left U1 with packet 5 and
                        // right U1 with packet 7 keep left U1 in its list and return a copy of
                        // right U1 with packet 7.
                        final GroupEntry newEntry = new GroupEntry(copiedPublish, rightMessage.getTag(), rightMessage.isCached());
                        updatedMessages.add(newEntry);
                    }
                } else if (leftEntry.getPacketId() != 0 && rightEntry.getPacketId() != 0 && leftEntry.getPacketId() == rightEntry.getPacketId()) {
                    // same packet ID on both sides
                    if (leftEntry instanceof PubrelPacket && rightEntry instanceof PubrelPacket) {
                        // Two PUBRELs with the same packet ID count as one. The right one is
                        // dropped and the scan for this left entry stops.
                        rightMessageIterator.remove();
                        break;
                    }

                    // A right publish on a packet ID the left side already holds gives it up. It
                    // moves to the changed entries with packet ID 0, keeping its offset and size,
                    // and the scan for this left entry stops.
                    if (rightEntry instanceof PublishMessage) {
                        rightMessageIterator.remove();
                        ((PublishMessage) rightEntry).setPacketId(0);

                        final GroupEntry newEntry = new GroupEntry((PublishMessage) rightEntry, rightMessage.getTag(), rightMessage.isCached());
                        updatedMessages.add(newEntry);
                        break;
                    }

                    // This is reached only when the right entry is not a PublishMessage and the
                    // two are not both PUBRELs. The left entry is cast to PublishMessage, leaves
                    // its list and comes back with packet ID 0.
                    leftMessageIterator.remove();
                    ((PublishMessage) leftEntry).setPacketId(0);

                    final GroupEntry newEntry = new GroupEntry((PublishMessage) leftEntry, leftMessage.getTag(), leftMessage.isCached());
                    updatedMessages.add(newEntry);
                }
            }
        }
        return updatedMessages.build();
    }

    private void addEntriesWithPacketId(@NotNull final ImmutableList.Builder<GroupEntry> updatedMessages, final List<GroupEntry> messages) {
        for (final GroupEntry message : messages) {
            if (message.getBackend().getPacketId() != 0) {
                updatedMessages.add(message);
            }
        }
    }

    private void addEntriesWithoutPacketId(@NotNull final ImmutableList.Builder<GroupEntry> updatedMessages, final List<GroupEntry> messages) {
        for (final GroupEntry message : messages) {
            if (message.getBackend().getPacketId() == 0) {
                updatedMessages.add(message);
            }
        }
    }

    @Override
    @NotNull
    public ListenableFuture<Void> scheduleRelease(@NotNull final AttributeScope scope) {
        Preconditions.checkNotNull(scope, "Filter must not be null");

        final ImmutableList<ListenableFuture<Void>> futures = ImmutableList.copyOf(
                queueLocks.submitToAll((bucket, indexes, bucketId) -> {
                    // Each task walks the bucket indexes it is given and drops only clocks. Stored
                    // entries are untouched.
                    for (final int index : indexes) {
                        for (final QueueKey queueKey : persistence.collectAddressesInBucket(scope, index)) {
                            vectorClocks.remove(queueKey);
                        }
                    }
                    return null;
                }));

        return FutureUtils.allAsList(futures);
    }

    /**
     * Removes the given entries from the vector clocks of the queues in a bucket and cleans up
     * shared queues afterwards.
     *
     * @param forgottenEntries entries to remove from the vector clocks.
     * @param bucket           index of the queue bucket.
     * @return {@link ListenableFuture} completed with a void result when the bucket is processed.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleBatchDelete(@NotNull final ImmutableList<String> forgottenEntries, final int bucket) {
        return queueLocks.submitToBucket(bucket, (bucketIndex, indexes, bucketId) -> {
            final ImmutableSet.Builder<QueueKey> builder = ImmutableSet.builder();

            // Only clocks of queues whose ID maps to this bucket are handled. So
            // BucketRouter.bucketFor with bucketCount must yield the same index that queueLocks
            // runs this task for.
            for (final QueueKey observedKeys : vectorClocks.keys()) {
                if (BucketRouter.bucketFor(observedKeys.getQueueId(), bucketCount) == bucketIndex) {
                    builder.add(observedKeys);

                    for (final String entryId : forgottenEntries) {
                        // The forgotten entry IDs are dropped from each such clock. The clock
                        // itself stays unless the cursor below lists its key.
                        vectorClocks.getOrCreate(observedKeys).remove(entryId);
                    }
                }
            }

            // The cursor reports the keys whose clock goes away entirely, and the IDs of shared
            // queues that are checked for cleanup.
            final LocalEntryStore.ForgetResult cursor = persistence.openCursor(builder.build(), bucketIndex);
            for (final QueueKey forgottenKey : cursor.getRemovedKeys()) {
                vectorClocks.remove(forgottenKey);
            }

            final ImmutableSet<String> cacheEntries = cursor.getSharedQueueIds();

            // The mark is set before subscribers are looked up. An add, applyAdd or merge in
            // between clears it, and that keeps the queue from being purged by the cleanup.
            inFlightQueueIds.addAll(cacheEntries);

            for (final String queueId : cacheEntries) {
                final SharedSubscriptionManager.SharedFilter sharedFilter = SharedSubscriptionManager.splitSharedFilter(sharedSubscriptionTopics.stripShardSuffix(queueId));

                final ListenableFuture<? extends ImmutableSet<?>> subscribers =
                        subscriptionNotifier.fetchSubscriptions(sharedFilter.getGroup(),
                                sharedFilter.getFilter());
                // The cleanup runs once the lookup finishes, outside this bucket task, and takes
                // the queue lock itself.
                FutureUtils.addCallback(subscribers, new SharedQueueCleanupCallback(queueId));
            }

            return null;
        });
    }

    @Override
    @NotNull
    public ListenableFuture<Integer> scheduleCount(@NotNull final String queueId, final boolean shared) {
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> persistence.countEntries(queueId, shared, bucket));
    }

    @Override
    @NotNull
    public ListenableFuture<Integer> scheduleCountPending(@NotNull final String queueId, final boolean shared) {
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> persistence.countFailed(queueId, shared, bucket));
    }

    /**
     * Removes an entry from a shared queue and replicates the removal.
     *
     * @param queueId the shared queue id.
     * @return {@link ListenableFuture} that is finished when removing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleSetOwner(@NotNull final String queueId, @NotNull final String nodeId) {
        final QueueKey queueKey = new QueueKey(queueId, true);
        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(queueId, (bucket, indexes, bucketId) -> {
            // The removal and the tick share the lock. Replication is not awaited.
            persistence.removeSharedEntry(queueId, nodeId, bucket);
            // Messages added while the queue held this one were not announced: the subscribers' nodes are told now.
            if (persistence.countPending(queueId, true, bucket) > 0) {
                FutureUtils.ignoreResult(notifySharedPublishAvailable(queueId));
            }
            return vectorClocks.tick(queueKey, requestDispatcher.now());
        }, clock -> {
            final ListenableFuture<Void> coreFuture = replicateRemoveShared(queueId, nodeId, clock);
            FutureUtils.ignoreResult(coreFuture);
            future.set(null);
        }, future::setException);

        return future;
    }

    /**
     * Replicates removing an entry from a shared queue.
     *
     * @return {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveShared(@NotNull final String queueId, @NotNull final String nodeId, @NotNull final VectorClock vectorClock) {
        final QueueSharedRemoveReplicationRequest replicationRequest = new QueueSharedRemoveReplicationRequest(queueId, nodeId, vectorClock);

        final ListenableFuture<Void> future = replicate(replicationRequest, executorProvider.executorFor(queueId));
        return FutureTransformer.transform(future, addSharedSubscriberFactory, MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated removal of an entry from a shared queue.
     *
     * @return {@link ListenableFuture} that is finished when removing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateSharedRemove(@NotNull final String queueId, @NotNull final String nodeId, @NotNull final VectorClock vectorClock) {
        try {
            Preconditions.checkNotNull(queueId, "Shared subscription shard must not be null");
            Preconditions.checkNotNull(nodeId, "Unique ID must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, true);

        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    persistence.removeSharedEntry(queueId, nodeId, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for shared queued remove for shared subscription {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);

                    persistence.removeSharedEntry(queueId, nodeId, bucket);
                }
            });

            return null;
        });
    }

    /**
     * Applies a replicated removal of the entry {@code uniqueId} and of the listed entries of a
     * shared queue.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeReplication(@NotNull final String queueId, @NotNull final String uniqueId,
                                                    @NotNull final VectorClock vectorClock, @NotNull final ImmutableList<String> entries) {
        final QueueKey queueKey = new QueueKey(queueId, true);
        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);
            final Runnable remove = () -> {
                persistence.removeSharedEntry(queueId, uniqueId, bucket);
                entries.forEach(entry -> persistence.removeSharedEntry(queueId, entry, bucket));
            };
            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    remove.run();
                }

                @Override
                public void onConflict() {
                    remove.run();
                }
            });
            return null;
        });
    }

    /**
     * Adds the given subscriptions of a client to the topic tree.
     */
    @NotNull
    public ListenableFuture<Void> addSubscriptions(@NotNull final String clientId, final boolean shared,
                                                   @NotNull final Set<ResolvedSharedSubscription> subscriptions) {
        return Futures.transform(subscriptionNotifier.addSubscriptions(clientId, subscriptions), added -> null,
                MoreExecutors.directExecutor());
    }

    /**
     * Removes an in-flight marker, notifies the shared queue's subscribers and replicates the removal.
     *
     * @return {@link ListenableFuture} that is finished when removing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleClearOwner(@NotNull final String clientId, @NotNull final String nodeId) {
        final QueueKey queueKey = new QueueKey(clientId, true);
        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(clientId, (bucket, indexes, bucketId) -> {
            persistence.removeSharedMarker(clientId, nodeId, bucket);
            // The notification starts from inside the locked task and is not awaited.
            FutureUtils.ignoreResult(notifySharedPublishAvailable(clientId));

            return vectorClocks.tick(queueKey, requestDispatcher.now());
        }, clock -> {
            final ListenableFuture<Void> coreFuture = replicateRemoveInFlightMarker(clientId, nodeId, clock);
            FutureUtils.ignoreResult(coreFuture);
            future.set(null);
        }, future::setException);

        return future;
    }

    /**
     * Replicates removing an in-flight marker.
     *
     * @return {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveInFlightMarker(@NotNull final String clientId, @NotNull final String nodeId, @NotNull final VectorClock vectorClock) {
        final QueuePutRequest request = new QueuePutRequest(clientId, nodeId, vectorClock);
        final ListenableFuture<Void> future = replicate(request, executorProvider.executorFor(clientId));
        return FutureTransformer.transform(future, removeSharedSubscriberFactory, MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated removal of an in-flight marker.
     *
     * @return {@link ListenableFuture} that is finished when removing the in-flight marker is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateUpdate(@NotNull final String queueId, @NotNull final String nodeId, @NotNull final VectorClock vectorClock) {
        try {
            Preconditions.checkNotNull(queueId, "Shared subscription shard must not be null");
            Preconditions.checkNotNull(nodeId, "Unique ID must not be null");
            Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

        final QueueKey queueKey = new QueueKey(queueId, true);

        return queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    persistence.removeSharedMarker(queueId, nodeId, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queued remove in-flight marker for shared subscription {}. Local vector clock={}, request vector clock={}.", queueId, localVc, vectorClock);

                    persistence.removeSharedMarker(queueId, nodeId, bucket);
                }
            });

            return null;
        });
    }

    /**
     * Removes all QoS 0 entries from a queue and replicates the removal.
     *
     * @param queueId queue ID.
     * @param shared  whether the given ID represents a shared subscription queue.
     * @return {@link ListenableFuture} that finishes when removing is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> scheduleCompact(@NotNull final String queueId, final boolean shared) {
        final QueueKey queueKey = new QueueKey(queueId, shared);
        final SettableFuture<Void> future = SettableFuture.create();

        queueLocks.execute(queueId, (bucket, indexes, bucketId) -> {
            persistence.removeAllQos0(queueId, shared, bucket);
            return vectorClocks.tick(queueKey, requestDispatcher.now());
        }, clock -> {
            final ListenableFuture<Void> coreFuture = replicateRemoveAllQos0(queueId, shared, clock);
            FutureUtils.ignoreResult(coreFuture);
            future.set(null);
        }, future::setException);

        return future;
    }

    /**
     * Replicates removing all QoS 0 entries from a queue.
     *
     * @param clientId    client ID.
     * @return {@link ListenableFuture} that is finished when replication is complete.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateRemoveAllQos0(@NotNull final String clientId, @NotNull final boolean shared, @NotNull final VectorClock vectorClock) {
        final QueueRemoveAllQos0Request removeAllQos0Request = new QueueRemoveAllQos0Request(
                clientId, shared, vectorClock);
        final ListenableFuture<Void> future = replicate(removeAllQos0Request, executorProvider.executorFor(clientId));
        return FutureTransformer.transform(future, clearQosZeroFactory, MoreExecutors.directExecutor());
    }

    /**
     * Applies a replicated removal of all QoS 0 entries.
     *
     * @param clientId    client ID as a string.
     * @param shared      {@code true} if this is a shared subscription queue, {@code false} if it is a local queue.
     * @return a {@link ListenableFuture} that is finished when the removal is applied.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> replicateUpdate(@NotNull final String clientId, final boolean shared, @NotNull final VectorClock vectorClock) {

        final QueueKey queueKey = new QueueKey(clientId, shared);

        return queueLocks.submit(clientId, (bucket, indexes, bucketId) -> {
            final VectorClock localVc = vectorClocks.getOrCreate(queueKey);

            conflictResolver.compare(vectorClock, localVc, vectorClocks, requestDispatcher.now(), queueKey, new VectorClockComparator.ConflictCallback() {
                @Override
                public void onNewer() {
                    persistence.removeAllQos0(clientId, shared, bucket);
                }

                @Override
                public void onConflict() {
                    log.trace("Conflict for queued remove all qos 0 {}. Local vector clock={}, request vector clock={}.", clientId, localVc, vectorClock);
                    persistence.removeAllQos0(clientId, shared, bucket);
                }
            });

            return null;
        });
    }

    @Override
    @NotNull
    protected String getTypeName() {
        return "client queue";
    }

    public int getQueueCount() {
        // This counts queues that have a clock, not stored entries.
        return vectorClocks.keys().size();
    }

    /**
     * Runs for each node reported DEAD with the handler's second argument, and touches it in every
     * bucket.
     */
    @NotNull
    private ListenableFuture<Void> removeSharedSubscriptions(@NotNull final String partition) {
        final ImmutableList<ListenableFuture<Void>> futures = ImmutableList.copyOf(
                queueLocks.submitToAll((pattern, indexes, bucketId) -> {
                    for (final int bucket : indexes) {
                        persistence.touch(partition, bucket);
                    }

                    return null;
                }));

        return FutureUtils.allAsList(futures);
    }

    /**
     * Key of a queue clock. Two keys are equal only when both the ID and the shared flag match.
     * Keys order by ID, then false before true. Example: ("a", false) < ("a", true) < ("b",
     * false).
     */
    public static class QueueKey implements Comparable {

        @NotNull
        private final String queueId;

        private final boolean shared;

        public QueueKey(@NotNull final String queueId, final boolean shared) {
            this.queueId = queueId;
            this.shared = shared;
        }

        @NotNull
        public String getQueueId() {
            return queueId;
        }

        public boolean isShared() {
            return shared;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final QueueKey queueKey = (QueueKey) o;
            return shared == queueKey.shared &&
                    Objects.equals(queueId, queueKey.queueId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(queueId, shared);
        }

        public int compareKeys(@NotNull final QueueKey another) {
            int result = queueId.compareTo(another.queueId);
            if (result == 0) {
                result = Boolean.compare(shared, another.shared);
            }

            return result;
        }

        @Override
        public int compareTo(@NotNull final Object another) {
            // Any argument that is not a QueueKey throws ClassCastException here.
            final QueueKey queueKey = (QueueKey) another;
            return compareKeys(queueKey);
        }
    }

    /**
     * Carries the result of removeByPacketId out of the locked task. The client ID may be null.
     */
    private static class ClientQueueState {

        private final boolean emptyQueue;

        @Nullable
        private final String clientId;

        private ClientQueueState(final boolean emptyQueue, @Nullable final String clientId) {
            this.emptyQueue = emptyQueue;
            this.clientId = clientId;
        }

        public boolean isEmptyQueue() {
            return emptyQueue;
        }

        @Nullable
        public String getClientId() {
            return clientId;
        }
    }

    /**
     * Carries a result and the clock of the same locked task to its callback. In poll a null value
     * means the queue is empty.
     */
    private static class ValueWithClock<T> {

        @Nullable
        final T value;

        @NotNull
        final VectorClock clock;

        private ValueWithClock(@Nullable final T value, @NotNull final VectorClock clock) {
            this.value = value;
            this.clock = clock;
        }

        @Nullable
        public T getValue() {
            return value;
        }

        @NotNull
        public VectorClock getClock() {
            return clock;
        }
    }

    /**
     * Finishes the cleanup of one shared queue once its subscribers are known. The queue is purged
     * only when it has no subscribers and is still marked in inFlightQueueIds. Except for the
     * early return, the mark is always cleared.
     */
    private class SharedQueueCleanupCallback implements FutureCallback<ImmutableSet<?>> {

        @NotNull
        private final String queueId;

        public SharedQueueCleanupCallback(@NotNull final String queueId) {
            this.queueId = queueId;
        }

        @Override
        public void onSuccess(@NotNull final ImmutableSet<?> sharedSubscribers) {
            onSharedSubscribersResolved(sharedSubscribers);
        }

        public void onSharedSubscribersResolved(@NotNull final ImmutableSet<?> sharedSubscribers) {
            // The mark is checked again under the queue lock, so the check and the purge cannot
            // interleave with an add to the same queue.
            queueLocks.submit(queueId, (bucket, indexes, bucketId) -> {
                if (sharedSubscribers.isEmpty()) {
                    // without subscribers the queue is only purged while it is still marked
                    if (!inFlightQueueIds.contains(queueId)) {
                        return null;
                    }

                    persistence.purgeEntries(queueId, true, bucket);
                }

                inFlightQueueIds.remove(queueId);
                return null;
            });
        }

        @Override
        public void onFailure(@NotNull final Throwable throwable) {
            // On failure the mark stays in inFlightQueueIds until an add, a merge or a later
            // cleanup clears it.
            ErrorReporter.report("Exceptions in shared subscribers requests for queue cleanup.", throwable);
        }
    }
}
