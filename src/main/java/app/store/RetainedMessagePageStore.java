/*
 * Keeps every retained message twice: in per-bucket in-memory maps and in one Xodus store per
 * bucket, with BucketRouter choosing the bucket. Reads go to the maps, while each put or remove
 * updates the map, then Xodus, then the listeners. Vector clocks live only in the clocks map and
 * are never written to Xodus, so after a reopen clockOf hands out new clocks. The async methods
 * queue work on one daemon thread and run in submission order, whereas the PageStore methods act
 * on the caller's thread. init() must run before any read.
 */
package app.store;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.kind.BucketedCache;
import app.row.AbstractBucketedStore;
import app.row.BatchedReadCursor;
import app.row.FlowConfiguration;
import app.snapshot.RetainedMessageReplicateAddRequest;
import channel.Channel2;
import cluster.dispatch.ClusterConfigProvider;
import qualifiers.Qualifier;
import request.FlowDescriptor;
import scope.ClientScope;

import buckets.BucketRouter;

import clock.VectorClock;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import common.AttributeScope;
import common.Versioned;

import config.ConfigParams;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;

import metrics.RetainedMessageCounter;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.SessionRequest;

import retained.RetainedMessage;

import serialization.SerializerRegistration;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import storage.Bucket;

import utils.ByteUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The retained messages of this node, keyed by topic: one Xodus environment per bucket under the
 * data folder, read back into memory when opened. Writes run one after another on the store's own
 * thread; the futures complete there.
 */
@LazySingleton
public class RetainedMessagePageStore implements AsyncPageStore, PageStore {

    private static final Logger LOG = LoggerFactory.getLogger(RetainedMessagePageStore.class);

    /**
     * Name handed to the base class through getStoreName.
     */
    static final String STORE_NAME = "retained_messages";

    /**
     * Kryo instances are not thread-safe, so each thread that reads or writes messages gets its
     * own, set up with the shared serializer registrations. The Objenesis strategy lets Kryo build
     * classes that have no no-arg constructor.
     */
    private final ThreadLocal<Kryo> kryo = ThreadLocal.withInitial(() -> {
        final Kryo k = SerializerRegistration.register(new Kryo());
        k.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return k;
    });

    private final Buckets store;
    /**
     * A single thread means async tasks never overlap and finish in the order they were submitted.
     * It is a daemon thread, so it does not keep the JVM alive.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("retained-store-%d").setDaemon(true).build()));
    /**
     * Copy-on-write, so changed() can iterate while another thread adds a listener.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Per-topic clocks, kept apart from the messages and only in memory. A topic with no entry
     * reads as a new VectorClock through clockOf.
     */
    private final Map<String, VectorClock> clocks = new ConcurrentHashMap<>();
    /**
     * Indexed by bucketOf(topic); stays unset until countEntries assigns the loaded array.
     */
    private Map<String, RetainedMessage>[] records;
    /**
     * Volatile because it is written on the store thread or by clear, and read by getTimestamp and
     * getLastModified from other threads.
     */
    private volatile long lastModified;
    private volatile int maxPages = Integer.MAX_VALUE;
    private volatile int maxAge = Integer.MAX_VALUE;

    @Inject
    public RetainedMessagePageStore(@NotNull final ConfigReader configReader,
                                    @NotNull final FlowConfiguration flowConfiguration,
                                    @NotNull final ByteUtil byteUtil,
                                    @NotNull final MetricRegistry metricRegistry,
                                    @NotNull final ConfigParams configParams) {
        this.store = new Buckets(configReader, flowConfiguration, byteUtil, metricRegistry, configParams);
        // The gauge calls countRetained on every read, so the metric is a live count of the
        // in-memory maps.
        metricRegistry.register(RetainedMessageCounter.RETAINED, (Gauge<Long>) this::countRetained);
    }

    /**
     * The retained messages held here (those of the topics this node owns or replicates), read from memory.
     */
    private long countRetained() {
        // Sums the map sizes over all buckets; for example, buckets holding 3, 0 and 2 topics give
        // 5.
        long count = 0;
        for (final Map<String, RetainedMessage> bucket : records) {
            count += bucket.size();
        }
        return count;
    }

    private @Nullable Provider<Channel2> cluster;
    private @Nullable ClientScope owners;
    private int replicaCount;

    /**
     * Optional: when Guice lacks these bindings, it does not call this method, cluster and owners
     * stay null, and replicate does nothing.
     */
    @com.google.inject.Inject(optional = true)
    void replicateWith(@NotNull final Provider<Channel2> cluster, @Qualifier @NotNull final ClientScope owners,
                       @NotNull final ClusterConfigProvider config) {
        this.cluster = cluster;
        this.owners = owners;
        this.replicaCount = config.getReplicationConfig().getReplicaCount();
    }

    /**
     * Sends a change of the topic's retained message to the topic's replicas (not waited for).
     */
    public void replicate(@NotNull final String topic, @NotNull final FlowDescriptor request) {
        // Does nothing unless replicateWith ran. Otherwise it makes one send for each replica that
        // owners lists for the topic, using the replica count read at injection.
        if (cluster != null && owners != null) {
            for (final String replica : owners.getReplicas(topic, replicaCount)) {
                cluster.get().send(request, replica, Void.class);
            }
        }
    }

    @PostConstruct
    public void init() {
        store.open();
    }

    /**
     * Optional like replicateWith; without a registry no hook is registered, and closing happens
     * only through closeAsync.
     */
    @com.google.inject.Inject(optional = true)
    void registerShutdown(@NotNull final ShutdownHookRegistry hooks) {
        hooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "retained message store";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.LOW;
            }

            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public void run() {
                close();
            }
        });
    }

    // ------------------------------------------------------------------------
    // the stored entries
    // ------------------------------------------------------------------------

    private int bucketOf(@NotNull final String topic) {
        // get, put and remove all route through this, so a topic's in-memory entry and its Xodus
        // record share the same bucket index.
        return BucketRouter.bucketFor(topic, store.getBucketCount());
    }

    @Nullable
    private RetainedMessage get(@NotNull final String topic) {
        return records[bucketOf(topic)].get(topic);
    }

    private void put(@NotNull final String topic, @NotNull final RetainedMessage message, @Nullable final VectorClock clock) {
        final int bucketIndex = bucketOf(topic);
        records[bucketIndex].put(topic, message);
        // A null clock leaves any existing clock in place; updateAsync and putEntry rely on this
        // when they change only the timestamp.
        if (clock != null) {
            clocks.put(topic, clock.copy());
        }
        // Starts with a 256-byte buffer; a maximum of -1 means no limit, so a larger message grows
        // the buffer instead of failing.
        final Output output = new Output(256, -1);
        kryo.get().writeObject(output, message);
        final ArrayByteIterable value = new ArrayByteIterable(output.toBytes());
        final Bucket bucket = store.bucket(bucketIndex);
        // Because the store allows no duplicates, this put replaces any earlier value for the
        // topic. The transaction completes before the listeners are told.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, StringBinding.stringToEntry(topic), value));
        changed(topic, message);
    }

    @Nullable
    private RetainedMessage remove(@NotNull final String topic) {
        final int bucketIndex = bucketOf(topic);
        final RetainedMessage removed = records[bucketIndex].remove(topic);
        // The clock is dropped and the Xodus delete runs even when memory held no message, so a
        // leftover clock or disk record for the topic is cleared as well.
        clocks.remove(topic);
        final Bucket bucket = store.bucket(bucketIndex);
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().delete(txn, StringBinding.stringToEntry(topic)));
        // Listeners hear only of actual removals; removing an absent topic just returns null.
        if (removed != null) {
            changed(topic, removed);
        }
        return removed;
    }

    private void changed(@NotNull final String topic, @NotNull final RetainedMessage message) {
        // One timestamp per change, passed to every listener in the QosPolicy alongside the
        // message's QoS and timestamp.
        lastModified = System.currentTimeMillis();
        for (final Listener listener : listeners) {
            listener.onChange(topic, new QosPolicy(message.getQos(), message.getTimestamp(), lastModified));
        }
    }

    @NotNull
    private Set<String> keys(@Nullable final AttributeScope scope) {
        // The TreeSet yields the keys in String order across all buckets, which the paging methods
        // rely on to resume after a last key. A null scope takes every topic.
        final Set<String> keys = new TreeSet<>();
        for (final Map<String, RetainedMessage> bucket : records) {
            for (final String key : bucket.keySet()) {
                if (scope == null || scope.match(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * The next batch after the cursor's last key of one bucket; the cursor ends with the bucket.
     */
    @NotNull
    private Map<String, RetainedMessage> readBatch(final int bucketIndex, @NotNull final AttributeScope scope,
                                                   @NotNull final BatchedReadCursor cursor) {
        final Map<String, RetainedMessage> batch = new TreeMap<>();
        if (cursor.getState() == BatchedReadCursor.CursorState.END) {
            return batch;
        }
        // The bucket's map has no order, so it is copied into a TreeMap to get a stable order to
        // resume from.
        final TreeMap<String, RetainedMessage> sorted = new TreeMap<>(records[bucketIndex]);
        // tailMap with false excludes the last key itself, so the resume point is not returned
        // twice.
        final Map<String, RetainedMessage> rest = cursor.getLastKey() == null ? sorted : sorted.tailMap(cursor.getLastKey(), false);
        for (final Map.Entry<String, RetainedMessage> entry : rest.entrySet()) {
            // The batch size counts only matching entries, and the check runs before lastKey
            // moves, so the entry that did not fit is read first next time. Example: batch size 2
            // with keys a, b and c all in scope takes a and b; at c the cursor becomes INPROGRESS
            // with last key b, and the next call returns c and ends.
            if (batch.size() >= cursor.getBatchSize()) {
                cursor.setState(BatchedReadCursor.CursorState.INPROGRESS);
                return batch;
            }
            // The last key also moves past entries outside the scope, so they are not scanned
            // again on the next call.
            cursor.setLastKey(entry.getKey());
            if (scope.match(entry.getKey())) {
                batch.put(entry.getKey(), entry.getValue());
            }
        }
        cursor.setState(BatchedReadCursor.CursorState.END);
        return batch;
    }

    @NotNull
    private VectorClock clockOf(@NotNull final String topic) {
        final VectorClock clock = clocks.get(topic);
        // Callers set the timestamp on the returned clock; handing out a copy leaves the stored
        // clock unchanged until put stores its own.
        return clock == null ? new VectorClock() : clock.copy();
    }

    /**
     * MQTT matching of a topic against a filter with '+' and '#'.
     */
    static boolean matches(@NotNull final String filter, @NotNull final String topic) {
        // The limit of -1 keeps empty levels, so "a/" splits into "a" and an empty level and
        // therefore does not match the topic "a".
        final String[] filterLevels = filter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            // '#' matches the rest, including no further level: "a/#" matches both "a" and
            // "a/b/c". As the first level, it rejects topics starting with '$'.
            if (filterLevels[i].equals("#")) {
                return i > 0 || !topic.startsWith("$");
            }
            if (i >= topicLevels.length) {
                return false;
            }
            if (filterLevels[i].equals("+")) {
                // A leading '+' does not match a topic starting with '$'; for example, "+/x"
                // against "$SYS/x" gives false.
                if (i == 0 && topic.startsWith("$")) {
                    return false;
                }
            } else if (!filterLevels[i].equals(topicLevels[i])) {
                return false;
            }
        }
        // Every filter level has matched, but equal lengths are still required, so "a/+" does not
        // match "a/b/c".
        return filterLevels.length == topicLevels.length;
    }

    @NotNull
    private <T> ListenableFuture<T> submit(@NotNull final Callable<T> task) {
        return executor.submit(task);
    }

    @NotNull
    private ListenableFuture<Void> run(@NotNull final Runnable task) {
        return executor.submit(task, null);
    }

    private void close() {
        // The close is queued behind every task already submitted, so pending writes reach Xodus
        // first. shutdown stops new submissions but lets the queue drain, and getUnchecked waits
        // for the close and rethrows any failure unchecked.
        final ListenableFuture<Void> closed = run(store::closeDB);
        executor.shutdown();
        Futures.getUnchecked(closed);
    }

    // ------------------------------------------------------------------------
    // AsyncPageStore
    // ------------------------------------------------------------------------

    @Override
    public long getTimestamp() {
        return lastModified;
    }

    @Override
    public @NotNull ListenableFuture<Void> updateAsync(@NotNull final String key, final long expectedRevision) {
        // Only raises the message's timestamp, never lowers it. The message object in the map is
        // changed in place, then written with its clock untouched.
        return run(() -> {
            final RetainedMessage message = get(key);
            if (message != null && message.getTimestamp() < expectedRevision) {
                message.setTimestamp(expectedRevision);
                put(key, message, null);
            }
        });
    }

    @Override
    public @NotNull ListenableFuture<RetainedMessage> getAsync(@NotNull final String key) {
        return submit(() -> get(key));
    }

    @Override
    public @NotNull ListenableFuture<RetainedMessage> fetchAsync(@NotNull final String key, final boolean createIfMissing) {
        return submit(() -> get(key));
    }

    @Override
    public @NotNull ListenableFuture<Void> putAsync(@NotNull final String key, @NotNull final RetainedMessage value, final long checksum) {
        return run(() -> {
            // The stored clock, or a new one, is copied, stamped with checksum and stored. The
            // same clock goes into the replicate-add request, which is sent after the local write.
            final VectorClock clock = clockOf(key);
            clock.setTimestamp(checksum);
            put(key, value, clock);
            replicate(key, new RetainedMessageReplicateAddRequest(checksum, clock, key, value));
        });
    }

    @Override
    public @NotNull ListenableFuture<Set<String>> listKeysAsync(@NotNull final String prefix) {
        return submit(() -> {
            // Takes the full sorted key set, then keeps only keys with the prefix; an empty prefix
            // keeps every key.
            final Set<String> keys = keys(null);
            keys.removeIf(key -> !key.startsWith(prefix));
            return keys;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> clearAsync() {
        return run(() -> {
            // Buckets are cleared one after another on the store thread, so no queued write
            // interleaves with the clearing.
            for (int i = 0; i < store.getBucketCount(); i++) {
                clear(i);
            }
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> writeAsync(@NotNull final String key, @NotNull final VectorClock value, final long generation) {
        return run(() -> {
            // Sets only the clock: no message is written and no listener is told.
            final VectorClock clock = value.copy();
            clock.setTimestamp(generation);
            clocks.put(key, clock);
        });
    }

    @Override
    public @NotNull ListenableFuture<RetainedMessage> removeAsync(@NotNull final String key) {
        return submit(() -> remove(key));
    }

    /**
     * One future per bucket, each with the stored topics of that bucket that match the filter.
     */
    @Override
    public @NotNull ImmutableSet<ListenableFuture<Set<String>>> listPagesAsync(@NotNull final String committed) {
        final ImmutableSet.Builder<ListenableFuture<Set<String>>> builder = ImmutableSet.builder();
        for (int i = 0; i < store.getBucketCount(); i++) {
            // Each task captures its own bucket index. The tasks share the single store thread, so
            // they run one after another even though the set holds one future per bucket.
            final int bucketIndex = i;
            builder.add(submit(() -> {
                final Set<String> topics = new TreeSet<>();
                for (final String topic : records[bucketIndex].keySet()) {
                    if (matches(committed, topic)) {
                        topics.add(topic);
                    }
                }
                return topics;
            }));
        }
        return builder.build();
    }

    /**
     * A null message deletes the topic; else the message is stored with the clock.
     */
    @Override
    public @NotNull ListenableFuture<Void> replaceAsync(@NotNull final String key, @Nullable final RetainedMessage expectedVector,
                                                       @NotNull final VectorClock newValue, final long newOffset) {
        return run(() -> {
            // A null message ignores the given clock and removes the topic's clock along with the
            // message. Otherwise the clock is copied and stamped with newOffset before being
            // stored.
            if (expectedVector == null) {
                remove(key);
            } else {
                final VectorClock clock = newValue.copy();
                clock.setTimestamp(newOffset);
                put(key, expectedVector, clock);
            }
        });
    }

    /**
     * Reads the next batch of every bucket in scope into the cache's value, for export.
     */
    @Override
    public @NotNull ListenableFuture<Void> commitAsync(@NotNull final AttributeScope key,
                                                      @NotNull final BucketedCache<ImmutableMap<String, Versioned<RetainedMessage>>> checkpoint) {
        return run(() -> {
            final ImmutableMap.Builder<String, Versioned<RetainedMessage>> builder = ImmutableMap.builder();
            // Each bucket's cursor moves on by one batch. Each Versioned pairs the message with
            // its clock's timestamp and with the message's own timestamp.
            for (final Map.Entry<Integer, BatchedReadCursor> bucket : checkpoint.getBuckets().entrySet()) {
                readBatch(bucket.getKey(), key, bucket.getValue()).forEach((topic, message) ->
                        builder.put(topic, new Versioned<>(message, clockOf(topic).getTimestamp(), message.getTimestamp())));
            }
            checkpoint.setValue(builder.build());
        });
    }

    /**
     * Reads the next batch of every bucket in scope into the cache's value as replicate-add
     * requests, for handing the messages to another node.
     */
    @Override
    public @NotNull ListenableFuture<BucketedCache<ImmutableSet<SessionRequest>>> mergeAsync(@NotNull final AttributeScope key,
                                                                                           @NotNull final BucketedCache<ImmutableSet<SessionRequest>> checkpoint) {
        return submit(() -> {
            final ImmutableSet.Builder<SessionRequest> builder = ImmutableSet.builder();
            for (final Map.Entry<Integer, BatchedReadCursor> bucket : checkpoint.getBuckets().entrySet()) {
                readBatch(bucket.getKey(), key, bucket.getValue()).forEach((topic, message) ->
                        builder.add(new RetainedMessageReplicateAddRequest(message.getTimestamp(), clockOf(topic), topic, message)));
            }
            // Returns the same cache object that was passed in, now holding the requests. Each
            // request carries the message's timestamp and a copy of the topic's clock from
            // clockOf.
            checkpoint.setValue(builder.build());
            return checkpoint;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> flushAsync(@NotNull final AttributeScope key) {
        // The task is empty, so its future completes once every task queued before it has run.
        return run(() -> {
        });
    }

    /**
     * Removes the messages of the given bucket whose timestamp is older than the given one.
     */
    @Override
    public @NotNull ListenableFuture<Void> trimAsync(final long timestamp, final List<String> versionVector, final int key) {
        return run(() -> {
            // Iterates a copy of the bucket's entries because remove changes the map inside the
            // loop; key is the bucket index. Example: a timestamp of 100 removes a message stamped
            // 99 and keeps one stamped 100.
            for (final Map.Entry<String, RetainedMessage> entry : new ArrayList<>(records[key].entrySet())) {
                if (entry.getValue().getTimestamp() < timestamp) {
                    remove(entry.getKey());
                }
            }
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> touchAsync(final long sequence, @NotNull final VectorClock checkpoint, @NotNull final String key) {
        // Same as writeAsync, with sequence becoming the clock's timestamp.
        return writeAsync(key, checkpoint, sequence);
    }

    @Override
    public @NotNull ListenableFuture<Void> storeAsync(final long batchId, @NotNull final VectorClock key,
                                                     @NotNull final String fencingToken, @NotNull final RetainedMessage timeoutMs) {
        // Arguments map onto replaceAsync as follows: fencingToken is the topic, timeoutMs the
        // message, key the clock, and batchId the offset.
        return replaceAsync(fencingToken, timeoutMs, key, batchId);
    }

    @Override
    public @NotNull ListenableFuture<Void> syncAsync() {
        return run(() -> {
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> closeAsync() {
        // Closes Xodus on the store thread after the queued work, then shuts the executor down on
        // the thread that completes the close. If the close fails, transform does not run its
        // function, and the returned future fails.
        return Futures.transform(run(store::closeDB), ignored -> {
            executor.shutdown();
            return null;
        }, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> resetAsync() {
        return clearAsync();
    }

    /**
     * Removes the messages of the topics in scope (e.g. those now owned by another node).
     */
    @Override
    public @NotNull ListenableFuture<Void> invalidateAsync(@NotNull final AttributeScope key) {
        // keys(key) builds the full sorted set first, so the removals do not change the set being
        // iterated.
        return run(() -> keys(key).forEach(this::remove));
    }

    // ------------------------------------------------------------------------
    // PageStore
    // ------------------------------------------------------------------------

    @Override
    public void clear(final int bucketIndex) {
        // Runs on the caller's thread, not the store thread. Clocks are removed before the map is
        // cleared, because the map's keys are the only list of the bucket's topics.
        store.clear(bucketIndex);
        for (final String topic : records[bucketIndex].keySet()) {
            clocks.remove(topic);
        }
        records[bucketIndex].clear();
        lastModified = System.currentTimeMillis();
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void setMaxPages(final int entries) {
        this.maxPages = entries;
    }

    @Override
    public void putEntry(@NotNull final String key, final long etag, final int size) {
        // Only updates a message already held: etag becomes its timestamp and the clock is kept.
        // An absent key does nothing.
        final RetainedMessage message = get(key);
        if (message != null) {
            message.setTimestamp(etag);
            put(key, message, null);
        }
    }

    @Override
    public @Nullable RetainedMessage getEntry(@NotNull final String key, final int size) {
        return get(key);
    }

    @Override
    public @Nullable Long getSize(@NotNull final String key) {
        final RetainedMessage message = get(key);
        // The payload length in bytes, or null when the topic holds no message.
        return message == null ? null : (long) message.getPayload().length;
    }

    @Override
    public void writeEntry(@NotNull final RetainedMessage value, @NotNull final String key, final long version,
                           final boolean stored, final int timestamp) {
        // Like putAsync, but on the caller's thread and without replication.
        final VectorClock clock = clockOf(key);
        clock.setTimestamp(version);
        put(key, value, clock);
    }

    @Override
    public @NotNull Map<String, Versioned<RetainedMessage>> fetchPages(@NotNull final AttributeScope scope, final int pageSize,
                                                                    @NotNull final BatchedReadCursor continuation) {
        return fetchPagesFiltered(scope, pageSize, continuation, false);
    }

    /**
     * Pages over all buckets in topic order; deleted messages are not kept, so the flag changes
     * nothing.
     */
    @Override
    public @NotNull Map<String, Versioned<RetainedMessage>> fetchPagesFiltered(@NotNull final AttributeScope scope, final int pageSize,
                                                                            @NotNull final BatchedReadCursor continuation,
                                                                            final boolean includeDeleted) {
        final Map<String, Versioned<RetainedMessage>> page = new TreeMap<>();
        // Pages across all buckets in sorted order, skipping topics up to and including the last
        // key. Example: page size 2 with topics a, b and c returns a and b with last key b and
        // state INPROGRESS; the next call returns c and sets END.
        for (final String topic : keys(scope)) {
            if (continuation.getLastKey() != null && topic.compareTo(continuation.getLastKey()) <= 0) {
                continue;
            }
            if (page.size() >= pageSize) {
                continuation.setState(BatchedReadCursor.CursorState.INPROGRESS);
                return page;
            }
            final RetainedMessage message = get(topic);
            // A topic removed between keys() and get() is skipped and does not move the cursor.
            if (message != null) {
                page.put(topic, new Versioned<>(message, clockOf(topic).getTimestamp(), message.getTimestamp()));
                continuation.setLastKey(topic);
            }
        }
        continuation.setState(BatchedReadCursor.CursorState.END);
        return page;
    }

    @Override
    public Set<String> listKeys(@NotNull final String prefix, @NotNull final AttributeScope scope, final int limit) {
        final Set<String> keys = new TreeSet<>();
        for (final String key : keys(scope)) {
            // The limit is checked before the prefix, so the loop stops as soon as limit keys are
            // collected; a limit of 0 gives an empty set.
            if (keys.size() >= limit) {
                break;
            }
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public Set<String> listKeysBetween(@NotNull final AttributeScope start, @NotNull final AttributeScope end, final int limit) {
        final Set<String> keys = new TreeSet<>();
        for (final String key : keys(start)) {
            if (keys.size() >= limit) {
                break;
            }
            // Keeps keys that match start but not end.
            if (!end.match(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public @NotNull Set<String> listKeysSince(final long timestamp, final int limit) {
        final Set<String> keys = new TreeSet<>();
        for (final String key : keys(null)) {
            final RetainedMessage message = get(key);
            // Unlike listKeys, this scans every topic even after the limit is reached. Only topics
            // whose timestamp is at or after the given one count.
            if (keys.size() < limit && message != null && message.getTimestamp() >= timestamp) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public void evict(@NotNull final AttributeScope key, final int size) {
        int removed = 0;
        for (final String topic : keys(key)) {
            // Removes at most size topics of the scope, in sorted order. Size 2 removes the first
            // two and returns at the third; size 0 removes none.
            if (removed++ >= size) {
                return;
            }
            remove(topic);
        }
    }

    @Override
    public void setMaxAge(final int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public void addListener(@NotNull final Listener listener) {
        listeners.add(listener);
    }

    /**
     * The Xodus side: one environment per bucket, each message read back into memory when opened.
     */
    private class Buckets extends AbstractBucketedStore {

        Buckets(final ConfigReader configReader, final FlowConfiguration flowConfiguration, final ByteUtil byteUtil,
                final MetricRegistry metricRegistry, final ConfigParams configParams) {
            super(configReader, flowConfiguration, byteUtil, metricRegistry, configParams, ConfigDefaults.PERSISTENCE_BUCKET_COUNT);
        }

        void open() {
            // records is set only when countEntries runs.
            init();
        }

        Bucket bucket(final int index) {
            return buckets[index];
        }

        @Override
        protected @NotNull String getStoreName() {
            return STORE_NAME;
        }

        @Override
        protected @NotNull String getVersion() {
            return "1";
        }

        @Override
        protected @NotNull StoreConfig getStoreConfig() {
            // Allows one value per key, so a later put replaces the topic's earlier message.
            return StoreConfig.WITHOUT_DUPLICATES;
        }

        @Override
        protected @NotNull Logger getLogger() {
            return LOG;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void countEntries() {
            // Builds the whole array first and assigns records only after every bucket is read, so
            // records never holds a partly filled array.
            final Map<String, RetainedMessage>[] loaded = new Map[bucketCount];
            for (int i = 0; i < bucketCount; i++) {
                // ConcurrentHashMap, because callers' threads read these maps while the store
                // thread writes them.
                final Map<String, RetainedMessage> map = new ConcurrentHashMap<>();
                final Bucket bucket = buckets[i];
                bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
                    try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                        while (cursor.getNext()) {
                            final byte[] bytes = new byte[cursor.getValue().getLength()];
                            // Copies exactly getLength() bytes, because the array from
                            // getBytesUnsafe can be longer than the value.
                            System.arraycopy(cursor.getValue().getBytesUnsafe(), 0, bytes, 0, bytes.length);
                            map.put(StringBinding.entryToString(cursor.getKey()), kryo.get().readObject(new Input(bytes), RetainedMessage.class));
                        }
                    }
                });
                loaded[i] = map;
            }
            records = loaded;
        }
    }
}
