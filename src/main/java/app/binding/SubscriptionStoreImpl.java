/*
 * Holds the subscription records of every bucket in an in-memory array of maps. Each changed
 * record is mirrored to its bucket's Xodus store as a Kryo-serialized HashMap, keyed by a kind
 * character followed by an id. Records are routed by the id they are stored under, so group
 * records land in the bucket of their group string. The array is assigned only by
 * Buckets.countEntries, so opening the store through init has to come before any read or write.
 * When a record empties, write deletes it from memory and from disk, and subscribe and unsubscribe
 * also update the topic tree.
 */
package app.binding;

import annotations.NotNull;
import annotations.Nullable;

import app.collect.ElementSetHolder;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.kind.BucketedCache;
import app.model.ClientSessionSubscriptionReplicationRequest;
import app.row.AbstractBucketedStore;
import app.row.BatchedReadCursor;
import app.row.FlowConfiguration;
import app.row.Row;

import buckets.BucketRouter;

import clock.VectorClock;

import cluster.subscriptions.TopicSubscription;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import common.AttributeScope;

import config.ConfigParams;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;

import metrics.MetricNames;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serialization.SerializerRegistration;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import storage.Bucket;

import subscription.Subscription;

import topictree.TopicTreeService;

import utils.ByteUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * The subscriptions of the clients of this node, one Xodus environment per bucket under the data
 * folder. Three kinds of records: a client's subscriptions (by topic filter), a client's shared
 * subscriptions (by topic filter) and the members of a shared group ({@code group/filter}, by
 * client id). All records of one client are in the bucket of its client id. Every record is held
 * in memory and written back on each change, so the subscriptions of one run are found by the
 * next. Changes run under the lock of their bucket; the futures are complete when returned.
 */
@LazySingleton
public class SubscriptionStoreImpl implements SubscriptionStore {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionStoreImpl.class);

    /**
     * Name of the store inside each bucket's environment, handed to the base class through
     * getStoreName.
     */
    static final String STORE_NAME = "client_subscriptions";

    /**
     * Record-key prefixes: the key is this character plus the id, so 'c' and "client1" give
     * "cclient1".
     */
    private static final char CLIENT = 'c';
    private static final char SHARED = 's';
    private static final char GROUP = 'g';

    /**
     * One Kryo per thread, since a Kryo instance is not thread-safe. StdInstantiatorStrategy lets
     * it rebuild classes that lack a no-arg constructor when records are read back.
     */
    private final ThreadLocal<Kryo> kryo = ThreadLocal.withInitial(() -> {
        final Kryo k = SerializerRegistration.register(new Kryo());
        k.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return k;
    });

    /**
     * Owns the bucket environments; its bucket count is also the length of records.
     */
    @NotNull
    private final Buckets store;
    /**
     * Upper bound on the number of clients that readChunk puts into one chunk.
     */
    private final int chunkSize;
    /**
     * Resolved through get() on every subscribe and unsubscribe call.
     */
    @NotNull
    private final Provider<TopicTreeService> topicTree;

    /**
     * Per bucket: record key (kind and id) to its entries.
     */
    private Map<String, Map<String, Subscription>>[] records;

    @Inject
    public SubscriptionStoreImpl(@NotNull final ConfigReader configReader,
                                 @NotNull final FlowConfiguration flowConfiguration,
                                 @NotNull final ByteUtil byteUtil,
                                 @NotNull final MetricRegistry metricRegistry,
                                 @NotNull final ConfigParams configParams,
                                 @NotNull final Provider<TopicTreeService> topicTree) {
        this.topicTree = topicTree;
        // Buckets is an inner class, so its countEntries can assign this instance's records array.
        this.store = new Buckets(configReader, flowConfiguration, byteUtil, metricRegistry, configParams);
        this.chunkSize = configReader.getInt(ConfigDefaults.PERSISTENCE_SUBSCRIPTIONS_MAX_CHUNK_SIZE);
        // Each time the gauge is sampled it walks records, taking each bucket's lock in turn.
        metricRegistry.register(MetricNames.SUBSCRIPTION_GAUGE.getName(), (Gauge<Long>) this::countSubscriptions);
    }

    /**
     * The subscriptions of the clients held here (their topic filters), read from memory.
     */
    private long countSubscriptions() {
        long count = 0;
        for (final Map<String, Map<String, Subscription>> bucket : records) {
            synchronized (bucket) {
                for (final Map.Entry<String, Map<String, Subscription>> record : bucket.entrySet()) {
                    // Only 'c' records count, one per topic filter: a client with a/# and b adds
                    // 2, while shared and group records add nothing.
                    count += record.getKey().charAt(0) == CLIENT ? record.getValue().size() : 0;
                }
            }
        }
        return count;
    }

    @PostConstruct
    public void init() {
        // Opens the bucket environments; records is assigned only in Buckets.countEntries.
        store.open();
    }

    /**
     * Closes the environments when the node stops.
     */
    @com.google.inject.Inject(optional = true)
    void registerShutdown(@NotNull final ShutdownHookRegistry hooks) {
        hooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "client subscription store";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.LOW;
            }

            @Override
            public boolean isAsynchronous() {
                // Not asynchronous, so closeDB runs inside the hook's own run call.
                return false;
            }

            @Override
            public void run() {
                store.closeDB();
            }
        });
    }

    @Override
    public ListenableFuture<TopicSubscription> subscribe(@NotNull final String key, @NotNull final Subscription subscription) {
        // The record keeps the full filter, shared prefix included, while the topic tree receives
        // the parts of the match.
        put(CLIENT, key, key, ImmutableList.of(subscription));
        // the client's subscription also routes publishes: into the topic tree, $share/<group>/<filter> as filter and group
        final Matcher shared = SharedSubscriptionManager.matchSharedFilter(subscription.getTopic());
        final boolean isShared = shared.matches();
        // For a shared filter, the tree gets a new Subscription built from match group 3 with the
        // original QoS, and group 2 as the last argument; a plain filter goes as it is, with null.
        return topicTree.get().addSubscription(key, isShared ? new Subscription(shared.group(3), subscription.getQos()) : subscription,
                (byte) subscription.getQos().getQosNumber(), isShared ? shared.group(2) : null);
    }

    @Override
    public ListenableFuture<ElementSetHolder> fetchRetained(@NotNull final String cursorBase) {
        // The value is computed on the calling thread and returned as an already completed future.
        return Futures.immediateFuture(readRetained(cursorBase));
    }

    @Override
    @NotNull
    public ListenableFuture<Row<Map<String, Set<Subscription>>>> fetchSubscriptionsByKey(@NotNull final String cursorBase, @NotNull final ChunkCursor cursor) {
        return Futures.immediateFuture(readChunk(cursorBase, cursor));
    }

    @Override
    @NotNull
    public ListenableFuture<Row<Map<String, Set<Subscription>>>> fetchSubscriptions(@NotNull final ChunkCursor cursor) {
        // An empty prefix matches every client id.
        return Futures.immediateFuture(readChunk("", cursor));
    }

    @Override
    public ListenableFuture<Void> unsubscribe(@NotNull final String key, @NotNull final String topic) {
        // Removes the entry by the full filter, as subscribe stored it; the tree removal splits
        // the filter the same way subscribe did.
        remove(CLIENT, key, key, ImmutableList.of(topic));
        final Matcher shared = SharedSubscriptionManager.matchSharedFilter(topic);
        final boolean isShared = shared.matches();
        return topicTree.get().removeSubscription(key, isShared ? shared.group(3) : topic, isShared ? shared.group(2) : null);
    }

    @Override
    public ListenableFuture<Void> clearAll() {
        for (int i = 0; i < store.getBucketCount(); i++) {
            // Each bucket is cleared on disk and in memory under its own lock, one bucket at a
            // time, so other buckets stay usable while this runs.
            synchronized (records[i]) {
                store.clear(i);
                records[i].clear();
            }
        }
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<ImmutableList<TopicSubscription>> subscribeAll(@NotNull final String key, @NotNull final ImmutableSet<Subscription> subscriptions) {
        // Writes only the record; unlike subscribe, the topic tree is not touched.
        put(CLIENT, key, key, subscriptions);
        final ImmutableList.Builder<TopicSubscription> result = ImmutableList.builder();
        for (final Subscription subscription : subscriptions) {
            result.add(new TopicSubscription(subscription, false, null));
        }
        return Futures.immediateFuture(result.build());
    }

    @Override
    public ListenableFuture<Void> unsubscribeAll(@NotNull final String key, @NotNull final ImmutableSet<String> topics) {
        remove(CLIENT, key, key, topics);
        return Futures.immediateFuture(null);
    }

    @Override
    public ElementSetHolder readRetained(final String sharedTopic) {
        // Reads the 'c' record whose id, and bucket routing, is the given string.
        return new ElementSetHolder(ImmutableSet.copyOf(read(CLIENT, sharedTopic, sharedTopic).values()));
    }

    @Override
    public ListenableFuture<Void> subscribeAt(final long now, @NotNull final VectorClock policy, @NotNull final String key, @NotNull final Subscription subscription) {
        // Stores the record only; the topic tree is left as it is.
        put(CLIENT, key, key, ImmutableList.of(subscription));
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> subscribeAllAt(final long now, @NotNull final VectorClock policy, @NotNull final String key, @NotNull final ImmutableSet<Subscription> subscriptions) {
        put(CLIENT, key, key, subscriptions);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> unsubscribeAt(final long now, @NotNull final VectorClock policy, @NotNull final String key, @NotNull final Subscription subscription) {
        // Removal goes by the subscription's topic, so a stored entry with the same filter goes
        // whatever its QoS.
        remove(CLIENT, key, key, ImmutableList.of(subscription.getTopic()));
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> unsubscribeAllAt(final long now, @NotNull final VectorClock policy, @NotNull final String key, @NotNull final ImmutableSet<String> topics) {
        remove(CLIENT, key, key, topics);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> cleanupAt(final long now, @NotNull final VectorClock policy, @NotNull final String key) {
        // Replacing with an empty set ends in write, which deletes the record from memory and
        // disk.
        replace(CLIENT, key, key, ImmutableSet.of());
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> removeClient(@NotNull final String clientId) {
        // removeAll also scans every bucket for the client's group memberships.
        removeAll(clientId);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> removeSession(@NotNull final String clientId) {
        removeAll(clientId);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> addSharedSubscription(@NotNull final String clientId, @Nullable final Subscription subscription,
                                                        @NotNull final VectorClock policy, final long ts) {
        // A null subscription leaves the store unchanged.
        if (subscription != null) {
            put(SHARED, clientId, clientId, ImmutableList.of(subscription));
        }
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> addSharedSubscriptions(@NotNull final String clientId, @NotNull final ImmutableSet<Subscription> subscriptions,
                                                         @NotNull final VectorClock policy, final long ts) {
        // putAll semantics: a filter already present is overwritten, and the other entries are
        // kept.
        put(SHARED, clientId, clientId, subscriptions);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> removeSharedSubscriptions(@NotNull final String clientId, @NotNull final ImmutableSet<String> sharedTopics,
                                                            @NotNull final VectorClock policy, final long ts) {
        remove(SHARED, clientId, clientId, sharedTopics);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> removeSharedSubscription(@NotNull final String clientId, @Nullable final Subscription subscription,
                                                           @NotNull final VectorClock policy, final long now) {
        if (subscription != null) {
            // A null subscription leaves the store unchanged; otherwise the entry goes by its
            // topic.
            remove(SHARED, clientId, clientId, ImmutableList.of(subscription.getTopic()));
        }
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> cleanupSharedAt(@NotNull final String clientId, @NotNull final VectorClock policy, final long at) {
        replace(SHARED, clientId, clientId, ImmutableSet.of());
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> replaceSubscriptions(@NotNull final String clientId, @NotNull final ImmutableSet<Subscription> subscriptions,
                                                       @NotNull final VectorClock policy, final long at) {
        // Unlike subscribeAll, filters that are not in the new set are dropped first.
        replace(CLIENT, clientId, clientId, subscriptions);
        return Futures.immediateFuture(null);
    }

    /**
     * Reads, for every bucket not yet at its end, up to the bucket's batch size of clients in the
     * scope after the bucket's last key, and sets the cache's value to one replication request per
     * client read. A bucket read to its end is set to END.
     */
    @Override
    public ListenableFuture<BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> sendMessages(
            @NotNull final AttributeScope attributeScope,
            @NotNull final BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> cache) {
        final ImmutableSet.Builder<ClientSessionSubscriptionReplicationRequest> requests = ImmutableSet.builder();
        for (final Map.Entry<Integer, BatchedReadCursor> entry : cache.getBuckets().entrySet()) {
            final BatchedReadCursor cursor = entry.getValue();
            final int bucket = entry.getKey();
            // Skips buckets already at END and keys outside 0 to bucketCount - 1.
            if (cursor.getState() == BatchedReadCursor.CursorState.END || bucket < 0 || bucket >= store.getBucketCount()) {
                continue;
            }
            // The sorted client list is rebuilt on each call and resumed strictly after the last
            // key, so any id sorting at or before it is not returned on later calls.
            final TreeMap<String, Set<Subscription>> clients = clientsOf(bucket, "", attributeScope);
            final Map<String, Set<Subscription>> after = cursor.getLastKey() == null ? clients : clients.tailMap(cursor.getLastKey(), false);
            int read = 0;
            String last = null;
            for (final Map.Entry<String, Set<Subscription>> client : after.entrySet()) {
                if (read == cursor.getBatchSize()) {
                    break;
                }
                // Each request carries timestamp 0 and a fresh VectorClock.
                requests.add(new ClientSessionSubscriptionReplicationRequest(0, new VectorClock(), client.getKey(),
                        ImmutableSet.copyOf(client.getValue())));
                last = client.getKey();
                read++;
            }
            // With batch size 10: reading 7 ends the bucket; reading 10 out of exactly 10
            // remaining also ends it; reading 10 out of 15 leaves it INPROGRESS for the next call.
            if (read < cursor.getBatchSize() || read == after.size()) {
                cursor.setState(BatchedReadCursor.CursorState.END);
            } else {
                cursor.setState(BatchedReadCursor.CursorState.INPROGRESS);
            }
            // A bucket that yields nothing keeps its previous last key.
            if (last != null) {
                cursor.setLastKey(last);
            }
        }
        // The value holds the requests of all buckets together and replaces the cache's previous
        // value.
        cache.setValue(requests.build());
        return Futures.immediateFuture(cache);
    }

    /**
     * Releases the clients in the scope: their records are removed from this node.
     */
    @Override
    public ListenableFuture<Void> sendMessage(@NotNull final AttributeScope attributeScope) {
        for (int i = 0; i < store.getBucketCount(); i++) {
            // clientsOf copies the ids under the bucket lock, and removeAll then takes its own
            // locks one bucket at a time.
            for (final String clientId : clientsOf(i, "", attributeScope).keySet()) {
                removeAll(clientId);
            }
        }
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> removeSubscriber(@NotNull final String clientId) {
        removeAll(clientId);
        return Futures.immediateFuture(null);
    }

    /**
     * Removes the subscriptions to the given topic filters from the clients, at most maxCount of
     * them in all.
     */
    @Override
    public ListenableFuture<Void> purgeTopics(final long ts, final List<String> filters, final int maxCount) {
        // removed counts entries across all clients and buckets, and both loops stop once it
        // reaches maxCount: with maxCount 3 and 5 matches, 2 remain.
        int removed = 0;
        for (int i = 0; i < store.getBucketCount() && removed < maxCount; i++) {
            synchronized (records[i]) {
                // Iterates over a copy of the keys, because write may remove an emptied record
                // from this same map.
                for (final String recordKey : new HashSet<>(records[i].keySet())) {
                    if (recordKey.charAt(0) != CLIENT) {
                        continue;
                    }
                    final Map<String, Subscription> entries = records[i].get(recordKey);
                    boolean changed = false;
                    for (final Iterator<String> it = entries.keySet().iterator(); it.hasNext() && removed < maxCount; ) {
                        // filters is a List, so matching is exact string equality on the stored
                        // filters, not wildcard matching.
                        if (filters.contains(it.next())) {
                            it.remove();
                            removed++;
                            changed = true;
                        }
                    }
                    // A record is written only if something was taken out of it; a record left
                    // empty is deleted.
                    if (changed) {
                        write(i, recordKey);
                    }
                }
            }
        }
        return Futures.immediateFuture(null);
    }

    @Override
    @NotNull
    public ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(@NotNull final String key) {
        return Futures.immediateFuture(ImmutableSet.copyOf(read(CLIENT, key, key).values()));
    }

    /**
     * Enters the client into the group {@code shareName/filter} of each subscription.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> addSharedGroups(@NotNull final String shareName, @NotNull final ImmutableSet<ResolvedSharedSubscription> resolvedSubscription,
                                                  @NotNull final String clientId) {
        for (final ResolvedSharedSubscription resolved : resolvedSubscription) {
            // Share name "g1" and filter "a/b" give the group "g1/a/b", stored under the key
            // "gg1/a/b" in the bucket that string routes to.
            final String group = shareName + "/" + resolved.getSubscription().getTopic();
            final Map<String, Subscription> member = new HashMap<>();
            member.put(clientId, resolved.getSubscription());
            // Adds the client to the group and keeps the other members.
            putEntries(GROUP, group, group, member);
        }
        return Futures.immediateFuture(null);
    }

    @Override
    public void removeSharedGroups(@NotNull final String clientId, @NotNull final ImmutableSet<ResolvedSharedSubscription> subscriptions) {
        for (final ResolvedSharedSubscription resolved : subscriptions) {
            // Here the share name comes from each resolved subscription, while addSharedGroups
            // takes it as an argument; the keys match only when the two agree.
            final String group = resolved.getShareName() + "/" + resolved.getSubscription().getTopic();
            remove(GROUP, group, group, ImmutableList.of(clientId));
        }
    }

    private int bucketOf(@NotNull final String id) {
        // Every access to a record has to use the same routing id, or it reaches the wrong
        // bucket's map.
        return BucketRouter.bucketFor(id, store.getBucketCount());
    }

    @NotNull
    private Map<String, Subscription> read(final char kind, @NotNull final String routingId, @NotNull final String id) {
        final int bucket = bucketOf(routingId);
        synchronized (records[bucket]) {
            final Map<String, Subscription> entries = records[bucket].get(kind + id);
            // Returns a copy, so callers never hold the live map outside the lock; a missing
            // record gives an empty map.
            return entries == null ? new HashMap<>() : new HashMap<>(entries);
        }
    }

    private void put(final char kind, @NotNull final String routingId, @NotNull final String id, @NotNull final Iterable<Subscription> subscriptions) {
        // A later subscription with the same topic overwrites an earlier one in this map.
        final Map<String, Subscription> byTopic = new HashMap<>();
        for (final Subscription subscription : subscriptions) {
            byTopic.put(subscription.getTopic(), subscription);
        }
        putEntries(kind, routingId, id, byTopic);
    }

    private void putEntries(final char kind, @NotNull final String routingId, @NotNull final String id, @NotNull final Map<String, Subscription> entries) {
        final int bucket = bucketOf(routingId);
        synchronized (records[bucket]) {
            // Merges into the existing record. write runs inside the lock, so memory and disk
            // change in the same order within a bucket.
            records[bucket].computeIfAbsent(kind + id, k -> new HashMap<>()).putAll(entries);
            write(bucket, kind + id);
        }
    }

    private void replace(final char kind, @NotNull final String routingId, @NotNull final String id, @NotNull final ImmutableSet<Subscription> subscriptions) {
        final int bucket = bucketOf(routingId);
        synchronized (records[bucket]) {
            // Removing first makes put start from an empty record. The lock is reentrant, so the
            // nested putEntries locks the same bucket again, and an empty set ends in write
            // deleting the key.
            records[bucket].remove(kind + id);
            put(kind, routingId, id, subscriptions);
        }
    }

    private void remove(final char kind, @NotNull final String routingId, @NotNull final String id, @NotNull final Iterable<String> entryKeys) {
        final int bucket = bucketOf(routingId);
        synchronized (records[bucket]) {
            final Map<String, Subscription> entries = records[bucket].get(kind + id);
            // With no record there is nothing to remove and nothing to write.
            if (entries == null) {
                return;
            }
            for (final String entryKey : entryKeys) {
                entries.remove(entryKey);
            }
            // Written even if no key matched; a removal that empties the record deletes it.
            write(bucket, kind + id);
        }
    }

    /**
     * Removes the client's subscriptions, its shared subscriptions and its place in every shared
     * group.
     */
    private void removeAll(@NotNull final String clientId) {
        replace(CLIENT, clientId, clientId, ImmutableSet.of());
        replace(SHARED, clientId, clientId, ImmutableSet.of());
        // Group records are routed by group name, not by client id, so every bucket is scanned.
        // Each bucket's map is copied before iterating because write may remove an emptied group.
        for (int i = 0; i < store.getBucketCount(); i++) {
            synchronized (records[i]) {
                for (final Map.Entry<String, Map<String, Subscription>> record : new HashMap<>(records[i]).entrySet()) {
                    if (record.getKey().charAt(0) == GROUP && record.getValue().remove(clientId) != null) {
                        write(i, record.getKey());
                    }
                }
            }
        }
    }

    /**
     * The clients of the bucket whose id starts with the prefix and is in the scope (all when the
     * scope is null), sorted by id.
     */
    @NotNull
    private TreeMap<String, Set<Subscription>> clientsOf(final int bucket, @NotNull final String prefix, @Nullable final AttributeScope scope) {
        final TreeMap<String, Set<Subscription>> clients = new TreeMap<>();
        synchronized (records[bucket]) {
            for (final Map.Entry<String, Map<String, Subscription>> record : records[bucket].entrySet()) {
                // substring(1) strips the kind character; only records of kind 'c' pass the test
                // below.
                final String clientId = record.getKey().substring(1);
                if (record.getKey().charAt(0) == CLIENT && clientId.startsWith(prefix) && (scope == null || scope.contains(clientId))) {
                    // TreeSet orders the subscriptions by their natural order, so Subscription
                    // must be Comparable.
                    clients.put(clientId, new TreeSet<>(record.getValue().values()));
                }
            }
        }
        return clients;
    }

    /**
     * Reads the next chunk of at most chunkSize clients, bucket by bucket, from where the cursor
     * stands. The cursor of the row lists the last client read per bucket and the buckets read to
     * their end; all buckets are in it once everything has been read.
     */
    @NotNull
    private Row<Map<String, Set<Subscription>>> readChunk(@NotNull final String prefix, @NotNull final ChunkCursor cursor) {
        // Works on copies of the cursor's state, so the cursor passed in is left unchanged and the
        // new one goes back in the Row.
        final Map<Integer, String> lastKeys = new HashMap<>(cursor.getLastKeys());
        final Set<Integer> finished = new HashSet<>(cursor.getFinishedBuckets());
        final Map<String, Set<Subscription>> chunk = new HashMap<>();
        // With chunkSize 100, bucket 0 holding 60 clients and bucket 1 holding 70: bucket 0
        // finishes, bucket 1 gives 40 and keeps its last key, and the loop stops.
        for (int i = 0; i < store.getBucketCount() && chunk.size() < chunkSize; i++) {
            if (finished.contains(i)) {
                continue;
            }
            final TreeMap<String, Set<Subscription>> clients = clientsOf(i, prefix, null);
            final String last = lastKeys.get(i);
            final Map<String, Set<Subscription>> after = last == null ? clients : clients.tailMap(last, false);
            boolean complete = true;
            for (final Map.Entry<String, Set<Subscription>> client : after.entrySet()) {
                // A bucket is marked incomplete only when entries remain; one that runs out
                // exactly at the limit is still finished.
                if (chunk.size() == chunkSize) {
                    complete = false;
                    break;
                }
                // A client id's 'c' record sits only in the bucket of that id, so entries from
                // different buckets never overwrite each other.
                chunk.put(client.getKey(), client.getValue());
                lastKeys.put(i, client.getKey());
            }
            if (complete) {
                finished.add(i);
            }
        }
        return new Row<>(chunk, new ChunkCursor(lastKeys, finished));
    }

    private void write(final int bucketIndex, @NotNull final String recordKey) {
        // Called with the bucket lock held; mirrors the in-memory record to Xodus in its own
        // transaction.
        final Map<String, Subscription> entries = records[bucketIndex].get(recordKey);
        final Bucket bucket = store.bucket(bucketIndex);
        // For a null or empty record, the key is dropped from memory and deleted on disk, so empty
        // records never stay stored.
        if (entries == null || entries.isEmpty()) {
            records[bucketIndex].remove(recordKey);
            bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().delete(txn, StringBinding.stringToEntry(recordKey)));
            return;
        }
        // Initial buffer of 256 bytes with no maximum (-1), so it grows to fit any record.
        final Output output = new Output(256, -1);
        // The class is written along with the object, so countEntries can read it back with
        // readClassAndObject.
        kryo.get().writeClassAndObject(output, new HashMap<>(entries));
        final ArrayByteIterable value = new ArrayByteIterable(output.toBytes());
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, StringBinding.stringToEntry(recordKey), value));
    }

    @NotNull
    private static byte[] toArray(@NotNull final ByteIterable iterable) {
        // getBytesUnsafe may return a larger backing array, so only getLength bytes are copied.
        final byte[] bytes = new byte[iterable.getLength()];
        System.arraycopy(iterable.getBytesUnsafe(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * The Xodus side: one environment per bucket, each record read back into memory when opened.
     */
    private class Buckets extends AbstractBucketedStore {

        Buckets(final ConfigReader configReader, final FlowConfiguration flowConfiguration, final ByteUtil byteUtil,
                final MetricRegistry metricRegistry, final ConfigParams configParams) {
            // The base class takes the bucket count from the PERSISTENCE_BUCKET_COUNT setting.
            super(configReader, flowConfiguration, byteUtil, metricRegistry, configParams, ConfigDefaults.PERSISTENCE_BUCKET_COUNT);
        }

        void open() {
            init();
        }

        Bucket bucket(final int index) {
            // buckets is the base class's array, indexed from 0 to bucketCount - 1.
            return buckets[index];
        }

        @Override
        @NotNull
        protected String getStoreName() {
            return STORE_NAME;
        }

        @Override
        @NotNull
        protected String getVersion() {
            return "1";
        }

        @Override
        @NotNull
        protected StoreConfig getStoreConfig() {
            // Without duplicates, a put replaces the single value stored under a record key.
            return StoreConfig.WITHOUT_DUPLICATES;
        }

        @Override
        @NotNull
        protected Logger getLogger() {
            return LOG;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void countEntries() {
            // Fills a new array for every bucket and assigns records only at the end, so records
            // never points at a half-filled array.
            final Map<String, Map<String, Subscription>>[] loaded = new Map[bucketCount];
            for (int i = 0; i < bucketCount; i++) {
                final Map<String, Map<String, Subscription>> map = new HashMap<>();
                final Bucket bucket = buckets[i];
                bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
                    try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                        while (cursor.getNext()) {
                            final String key = StringBinding.entryToString(cursor.getKey());
                            // Each value is what write serialized, a map of topic or client id to
                            // Subscription, and the unchecked cast relies on that.
                            map.put(key, (Map<String, Subscription>) kryo.get().readClassAndObject(new Input(toArray(cursor.getValue()))));
                        }
                    }
                });
                loaded[i] = map;
            }
            records = loaded;
        }
    }
}
