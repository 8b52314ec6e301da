/*
 * Turns consumer subscriptions into polling of the message queues this node owns, and feeds the
 * polled messages to the consumer workers. Subscribing adds a topic-tree subscription and records
 * each locally owned queue in queueSequences, which serves as the set of queues to poll. Queue
 * changes, delivered messages and cluster state changes refresh that set. Only one polling cycle
 * runs at a time, guarded by the polling and repollRequested flags. Per-queue steps run on the
 * executor that serialExecutorProvider returns for the queue name.
 */
package app.consumer;

import annotations.NotNull;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.config.ConfigReader;
import futures.FutureUtils;
import publish.PublishMessage;
import mqtt.Qos;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import subscriber.QosCalculator;
import qualifiers.Qualifier;
import persistence.MessageQueue;
import buckets.BucketRouter;
import buckets.BucketCoordinator;
import subscription.Subscription;
import topictree.TopicTreeService;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class PollingSubscriptionHandler implements SubscriptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(PollingSubscriptionHandler.class);
    /**
     * Consumer queue names are this prefix, then the consumer id, "/" and the topic. The
     * topic-tree client name uses the same prefix before the id.
     */
    public static final String consumerQueuePrefix = "consumer#";

    private final @NotNull TopicTreeService subscriptionClient;
    private final @NotNull NodeIdentity nodeIdProvider;
    private final @NotNull MessageQueue messageStore;
    private final @NotNull ConsumerWorkerPool workerPool;
    private final @NotNull ClientScope queueOwnerStore;
    private final @NotNull BucketCoordinator serialExecutorProvider;

    /**
     * A value is either Boolean.TRUE, for an active subscription, or a SettableFuture while a
     * leftover subscription is being removed. subscribe, unsubscribe, onQueueChanged and
     * rebuildQueueSet all tell the two apart.
     */
    @VisibleForTesting
    final @NotNull ConcurrentHashMap<ConsumerKey, Object> pendingSubscriptions = new ConcurrentHashMap<>();
    /**
     * Maps each locally owned queue to the latest number taken from sequence. The keys are the
     * queues that get polled, and pollQueue drops a key only if its number is unchanged since that
     * poll began.
     */
    @VisibleForTesting
    final @NotNull Map<String, Long> queueSequences = new ConcurrentHashMap<>();

    private final AtomicLong sequence = new AtomicLong();

    private final int shardCount;
    private final int pollThreshold;
    private final int pollBatches;
    private final int pollBatchSize;
    /**
     * Both flags are read and written only under stateLock. polling marks a running cycle, and
     * repollRequested records a schedulePoll call made while a cycle was running.
     */
    private boolean polling = false;
    private boolean repollRequested = false;

    private Lock stateLock = new ReentrantLock();

    @Inject
    public PollingSubscriptionHandler(final @NotNull TopicTreeService subscriptionClient, final @NotNull NodeIdentity nodeIdProvider,
            final @NotNull MessageQueue messageStore, final @NotNull ConsumerWorkerPool workerPool, final @Qualifier @NotNull ClientScope queueOwnerStore,
            final @NotNull ClusterStateNotifier clusterStateNotifier, final @NotNull BucketCoordinator serialExecutorProvider,
            final @NotNull ConfigReader configReader) {

        this.subscriptionClient = subscriptionClient;
        this.nodeIdProvider = nodeIdProvider;
        this.messageStore = messageStore;
        this.workerPool = workerPool;
        this.queueOwnerStore = queueOwnerStore;
        this.serialExecutorProvider = serialExecutorProvider;

        shardCount = configReader.getInt("shared-subscription.shards");
        pollThreshold = configReader.getInt("extension.consumer.poll-threshold");
        pollBatches = configReader.getInt("extension.consumer.poll-batches");
        pollBatchSize = configReader.getInt("publish.poll-batch-size");

        // On RUNNING or DEAD the set of owned queues is recomputed from the current owners
        // reported by queueOwnerStore. This step schedules no poll.
        clusterStateNotifier.addListener((newState, oldState) -> {
            if (newState == ClusterState.RUNNING || newState == ClusterState.DEAD) {
                rebuildQueueSet();
            }
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> subscribe(final @NotNull String consumerId, final @NotNull String topicFilter) {

        // The existing entry decides the path: a future means a removal is still running, while
        // anything else (absent or TRUE) subscribes now.
        final Object future = pendingSubscriptions.putIfAbsent(new ConsumerKey(consumerId, topicFilter), Boolean.TRUE);

        // ensureSubscribed removes its entry before completing the future, so the retried
        // putIfAbsent finds no future and takes the subscribe path.
        if (future instanceof ListenableFuture<?>) {
            // Add another subscription, i.e. also subscribe when there is an existing task for removing the subscription.
            return Futures.transformAsync((ListenableFuture<?>) future, (removeSubOperationResult) -> subscribe(consumerId, topicFilter),
                    MoreExecutors.directExecutor());
        } else {
            // For consumer "c1" on node "n1", the subscription is added for "c1n1" with the client
            // name "consumer#c1".
            final String queue = consumerId + nodeIdProvider.getNodeId();
            final String client = consumerQueuePrefix + consumerId;

            final ListenableFuture<?> subscribeFuture = subscriptionClient.addSubscription(queue, new Subscription(topicFilter, Qos.AT_LEAST_ONCE),
                    QosCalculator.calculate(true, false, false), client);

            // Only queues that getQueueNames reports as owned here are added, and a resubscribe
            // overwrites their numbers.
            for (final String queueName : getQueueNames(consumerId, topicFilter)) {
                queueSequences.put(queueName, sequence.getAndIncrement());
            }

            // Start polling.
            schedulePoll();

            // This future completes with the topic-tree subscription alone, whatever happens to
            // the poll started above.
            return Futures.transform(subscribeFuture, input -> null, MoreExecutors.directExecutor());
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> unsubscribe(final @NotNull String consumerId, final @NotNull String topicFilter) {

        // The two-argument remove deletes only a TRUE entry, so a removal future placed by
        // ensureSubscribed stays until its own listener removes it.
        pendingSubscriptions.remove(new ConsumerKey(consumerId, topicFilter), Boolean.TRUE);

        final String queue = consumerId + nodeIdProvider.getNodeId();
        final String client = consumerQueuePrefix + consumerId;

        final ListenableFuture<Void> future = subscriptionClient.removeSubscription(queue, topicFilter, client);

        // Removing the keys stops later polls of these queues, but a poll already running still
        // enqueues its batch.
        for (final String queueName : getQueueNames(consumerId, topicFilter)) {
            queueSequences.remove(queueName);
        }

        return Futures.transform(future, input -> null, MoreExecutors.directExecutor());
    }

    /**
     * When no entry exists for the key, this places a future as the entry and removes the
     * subscription for this consumer and topic. When that removal finishes, it drops the entry and
     * completes the future. If any entry already exists, it does nothing.
     */
    private void ensureSubscribed(final @NotNull ConsumerKey key) {

        final SettableFuture<Void> intermediateFuture = SettableFuture.create();

        if (pendingSubscriptions.putIfAbsent(key, intermediateFuture) == null) {
            final String queue = key.getConsumerId() + nodeIdProvider.getNodeId();
            final String client = consumerQueuePrefix + key.getConsumerId();

            final ListenableFuture<Void> future = subscriptionClient.removeSubscription(queue, key.getTopicFilter(), client);

            future.addListener(() -> {
                // The entry is removed before the future completes, so a subscribe waiting on it
                // retries against an empty slot.
                pendingSubscriptions.remove(key, intermediateFuture);
                intermediateFuture.set(null);
            }, MoreExecutors.directExecutor());
        }
    }

    @Override
    public void onMessage(final @NotNull MessageDelivery messageDelivery) {

        // This runs on the executor for the delivery's queue, the same one onQueueChanged and
        // pollQueue use for that queue name.
        serialExecutorProvider.getExecutor(messageDelivery.getQueueName()).execute(() -> {

            PublishMessage publishMessage = messageDelivery.getMessage();

            // Only messages above at-most-once are removed from the store after delivery. The
            // removal future is passed to FutureUtils.observe and is not waited for.
            if (publishMessage.getQos() != Qos.AT_MOST_ONCE) {
                FutureUtils.observe(messageStore.remove(messageDelivery.getQueueName(), publishMessage.getId()));
            }

            // The queue is marked again so that the next cycle polls it for further messages.
            queueSequences.put(messageDelivery.getQueueName(), sequence.getAndIncrement());

            // selectWorker uses the same bucket routing as createPollTasks, so this checks the
            // worker that polls this queue. A poll is scheduled only when that worker holds no
            // items.
            if (selectWorker(messageDelivery.getQueueName()).getItemCount() == 0) {
                schedulePoll();
            }
        });
    }

    @Override
    public void onQueueChanged(final @NotNull String queueName) {

        serialExecutorProvider.getExecutor(queueName).execute(() -> {

            // The key ignores any shard suffix, so all shards of one consumer and topic share a
            // single entry.
            final ConsumerKey key = parseConsumerKey(queueName);
            final Object pendingFuture = pendingSubscriptions.get(key);

            if (pendingFuture instanceof ListenableFuture) {
                // Pending subscribe/unsubscribe task. Nothing more to do.
                return;
            }

            if (pendingFuture == null) {
                // The consumer is not subscribed on this node, so this shard subscription is cleaned up.
                ensureSubscribed(key);
                return;
            }

            // This is reached only for a TRUE entry, since the map holds nothing else besides
            // futures.
            queueSequences.put(queueName, sequence.getAndIncrement());

            schedulePoll();
        });
    }

    /**
     * Parses the consumer key from a queue name.
     * <p>
     * E.g.,
     * <p>
     * consumer#client-id/topicA -> ConsumerKey(client-id, topicA)
     * <p>
     * consumer#client-id/topicA followed by a NUL character and a shard index -> ConsumerKey(client-id, topicA)
     *
     * @param queueName with consumer# prefix.
     * @return the consumer key.
     */
    public static @NotNull ConsumerKey parseConsumerKey(final String queueName) {

        // For "consumer#c1/a/b" the id is "c1" and the topic is "a/b", because only the first
        // slash splits them. A NUL followed by a shard index is cut off the end of the topic.
        final String consumerId = queueName.substring(consumerQueuePrefix.length(), queueName.indexOf("/"));

        final int shardSuffixIndex = queueName.indexOf("\0");
        final String topic;
        if (shardSuffixIndex <= 0) {
            topic = queueName.substring(queueName.indexOf("/") + 1);
        } else {
            topic = queueName.substring(queueName.indexOf("/") + 1, shardSuffixIndex);
        }

        return new ConsumerKey(consumerId, topic);
    }

    private void rebuildQueueSet() {

        // Only TRUE entries are counted, so a consumer whose leftover subscription is still being
        // removed gets no queues.
        queueSequences.clear();
        pendingSubscriptions.forEach((consumerKey, sentinel) -> {
            // This only includes active subscriptions.
            if (sentinel == Boolean.TRUE) {

                final Set<String> queueNames = getQueueNames(consumerKey.getConsumerId(), consumerKey.getTopicFilter());
                for (final String queueName : queueNames) {
                    queueSequences.put(queueName, sequence.getAndIncrement());
                }

            }
        });
    }

    /**
     * Builds the base name and one shard name per index, then keeps those this node owns. With
     * shardCount 2, consumer "c1" and topic "t", the candidates are "consumer#c1/t" plus NUL and
     * "0", the same plus NUL and "1", and the bare "consumer#c1/t". No queue is owned while the ring
     * of running nodes is empty (a merging node is off it until it runs again).
     */
    private @NotNull Set<String> getQueueNames(final @NotNull String consumerId, final @NotNull String topic) {

        final String queueName = consumerQueuePrefix + consumerId + "/" + topic;
        final Set<String> queueNames = new HashSet<>();

        for (int i = 0; i < shardCount; i++) {

            final String nextQueue = queueName + "\0" + i;
            // A null owner fails the equals check below, so a name with no recorded owner is
            // excluded.
            final String shardOwner = queueOwnerStore.getOwner(nextQueue);

            if (nodeIdProvider.getNodeId().equals(shardOwner)) {
                queueNames.add(nextQueue);
            }

        }

        final String topicQueueOwner = queueOwnerStore.getOwner(queueName);
        if (nodeIdProvider.getNodeId().equals(topicQueueOwner)) {
            queueNames.add(queueName);
        }

        return queueNames;
    }

    /**
     * Maps a queue name to a worker index with BucketRouter over the current worker count.
     */
    private @NotNull ConsumerWorker selectWorker(final @NotNull String itemKey) {
        final ImmutableList<ConsumerWorker> workers = workerPool.getWorkers();
        return workers.get(BucketRouter.getBucket(itemKey, workers.size()));
    }

    /**
     * Schedules polling tasks, if is not already polling. If already polling, a re-poll is scheduled.
     */
    @Override
    public void schedulePoll() {
        stateLock.lock();
        try {
            // A call made while a cycle is running only sets the flag, so concurrent callers never
            // start a second cycle. The running cycle picks up the request before going idle.
            if (polling) {
                repollRequested = true;
                return;
            }
            polling = true;
        } finally {
            stateLock.unlock();
        }

        pollMessages();
    }

    private void pollMessages() {

        // With no local queues and no pending re-poll request the cycle ends right away.
        if (queueSequences.isEmpty()) {
            // A pending re-poll clears the flag and goes on to poll even though no queue is
            // listed; that round then has no tasks.
            stateLock.lock();
            try {
                if (!repollRequested) {
                    polling = false;
                    return;
                }
                repollRequested = false;
            } finally {
                stateLock.unlock();
            }
        }

        // Only poll workers with an item count below threshold.

        final ImmutableList<ConsumerWorker> workers = workerPool.getWorkers();
        final ImmutableList.Builder<ListenableFuture<Boolean>> tasksBuilder = ImmutableList.builder();

        for (int i = 0; i < workers.size(); i++) {

            final ConsumerWorker worker = workers.get(i);
            // Workers above pollThreshold items are skipped this round. With a threshold of 100, a
            // worker holding 101 items gets no poll tasks, while one holding 100 still does.
            if (worker.getItemCount() > pollThreshold) {
                continue;
            }

            tasksBuilder.addAll(createPollTasks(workers, i));
        }

        // allAsList fails if any poll task fails, and that ends the cycle through onFailure.
        final ListenableFuture<List<Boolean>> pollResult = Futures.allAsList(tasksBuilder.build());

        Futures.addCallback(pollResult, new FutureCallback<List<Boolean>>() {
            @Override
            public void onSuccess(@NotNull final List<Boolean> result) {

                int totalPendingMessages = 0;
                for (final ConsumerWorker worker : workers) {
                    totalPendingMessages += worker.getItemCount();
                }

                // If the workers have no pending items, poll again.
                if (totalPendingMessages == 0) {
                    // Empty workers trigger another round at once, so the cycle keeps going while
                    // the workers are empty, until the queue set empties and no re-poll is
                    // pending.
                    pollMessages();
                    return;
                }

                // If any poll returned a message, there might be more. Try to poll again.
                for (final boolean moreWork : result) {
                    if (moreWork) {
                        pollMessages();
                        return;
                    }
                }

                // At this point, there was nothing to poll. Stop polling and go idle.
                stateLock.lock();
                // The lock is released on each branch before pollMessages runs, so schedulePoll
                // can set repollRequested during the next round.
                if (repollRequested) {
                    repollRequested = false;
                    stateLock.unlock();
                    // A poll was requested in the meantime, so poll again immediately.
                    pollMessages();
                } else {
                    polling = false;
                    stateLock.unlock();
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                logger.error("An exception was thrown while polling messages for an extension consumer.", t);
                // The cycle ends here, so the next schedulePoll can start a new one.
                stateLock.lock();
                polling = false;
                stateLock.unlock();
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Picks at most pollBatches queues routed to this worker, in the key iteration order of
     * queueSequences. With pollBatches 2 and queues q1, q2 and q3 all routed here, only the first
     * two encountered are polled this round.
     */
    private @NotNull List<ListenableFuture<Boolean>> createPollTasks(final @NotNull ImmutableList<ConsumerWorker> workers, final int workerIndex) {
        final ImmutableList.Builder<ListenableFuture<Boolean>> taskBuilder = ImmutableList.builder();
        int i = 0;
        for (final String queue : queueSequences.keySet()) {

            if (BucketRouter.getBucket(queue, workers.size()) != workerIndex) {
                continue;
            }

            taskBuilder.add(pollQueue(queue, workers.get(workerIndex)));
            i++;

            if (i >= pollBatches) {
                break;
            }
        }
        return taskBuilder.build();
    }

    private @NotNull ListenableFuture<Boolean> pollQueue(final @NotNull String queue, final @NotNull ConsumerWorker worker) {

        // The sequence is read before the store poll starts. If onMessage or onQueueChanged
        // refreshes the queue during the poll, the later conditional remove does nothing.
        final Long polledSequence = queueSequences.get(queue);

        return Futures.transformAsync(messageStore.poll(queue, pollBatchSize), messages -> {

            // A null batch drops the queue from the polled set unless its number changed
            // meanwhile: if it was read as 5 and then refreshed to 6, remove(queue, 5) leaves it
            // listed. An empty list returns false but keeps the queue.
            if (messages == null) {
                if (polledSequence != null) {
                    queueSequences.remove(queue, polledSequence);
                }
                return Futures.immediateFuture(false);
            }

            for (final PublishMessage message : messages) {
                // The consumer id comes from parseConsumerKey, so shard queues deliver to the same
                // consumer as the base queue.
                worker.enqueue(new MessageDelivery(message, queue, parseConsumerKey(queue).getConsumerId()));
            }

            return Futures.immediateFuture(!messages.isEmpty());

        }, serialExecutorProvider.getExecutor(queue));
    }

    /**
     * Identifies one pair of consumer id and topic filter. Equality and hash use both fields,
     * which makes it usable as the pendingSubscriptions key.
     */
    public static class ConsumerKey {

        private final @NotNull String consumerId;
        private final @NotNull String topicFilter;

        ConsumerKey(final @NotNull String consumerId, final @NotNull String topicFilter) {
            this.consumerId = consumerId;
            this.topicFilter = topicFilter;
        }

        public @NotNull String getConsumerId() {
            return consumerId;
        }

        public @NotNull String getTopicFilter() {
            return topicFilter;
        }

        @Override
        public boolean equals(final Object o) {

            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final ConsumerKey that = (ConsumerKey) o;

            if (!consumerId.equals(that.consumerId)) {
                return false;
            }
            return topicFilter.equals(that.topicFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(consumerId, topicFilter);
        }
    }
}
