/*
 * Keeps every client and shared queue of this node in memory as per-bucket maps from QueueKey
 * (queue id plus shared flag) to an ordered list of Stored entries, each a PUBLISH or PUBREL.
 * countEntries loads the maps from Xodus. After that, each change rewrites the whole list as one
 * Kryo record under the key built by keyString, and a list left empty is removed from memory and
 * deleted from disk. An entry counts as in flight while it carries a marker or a non-zero packet
 * ID, and handing out, releasing and acknowledging entries all go through those two values. Most
 * methods take the bucket index through an int parameter whose name varies (maxQueueSize,
 * maxMessages, offset, limit).
 */
package app.clientqueue;

import annotations.NotNull;
import annotations.Nullable;

import app.clientqueue.ClientQueueService.QueueKey;
import app.config.ConfigReader;
import app.row.AbstractBucketedStore;
import app.row.BatchedReadCursor;
import app.row.FlowConfiguration;

import backend.Backend;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import common.AttributeScope;

import config.ConfigParams;
import config.QueueConfig.Mode;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;

import metrics.MetricNames;

import mqtt.Qos;

import org.objenesis.strategy.StdInstantiatorStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import publish.PublishMessage;

import pubrel.PubrelPacket;

import serialization.SerializerRegistration;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import storage.Bucket;

import utils.ByteUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queues of this node, one Xodus environment per bucket under the data folder. Each queue is
 * held in memory in its bucket and written back as one record on every change, so the queues of
 * one run are found by the next. Every method runs inside the bucket lock of its queue.
 */
@LazySingleton
public class LocalEntryStore extends AbstractBucketedStore implements EntryStore {

    private static final Logger LOG = LoggerFactory.getLogger(LocalEntryStore.class);

    /**
     * Name of the Xodus store inside each bucket environment, returned by getStoreName.
     */
    static final String STORE_NAME = "client_queues";

    /**
     * Kryo instances are not thread-safe, so each thread gets its own, built with the shared
     * registrations. The Objenesis fallback lets Kryo create classes that lack a no-argument
     * constructor.
     */
    private final ThreadLocal<Kryo> kryo = ThreadLocal.withInitial(() -> {
        final Kryo k = SerializerRegistration.register(new Kryo());
        k.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return k;
    });

    /**
     * Indexed by bucket and null until countEntries has filled it, so the gauges and every method
     * depend on that load. The maps are ConcurrentHashMaps, but the lists inside them are plain
     * ArrayLists.
     */
    private Map<QueueKey, List<Stored>>[] queues;

    @Inject
    public LocalEntryStore(@NotNull final ConfigReader configReader,
                           @NotNull final FlowConfiguration flowConfiguration,
                           @NotNull final ByteUtil byteUtil,
                           @NotNull final MetricRegistry metricRegistry,
                           @NotNull final ConfigParams configParams) {
        super(configReader, flowConfiguration, byteUtil, metricRegistry, configParams, "persistence.bucket.count");
    }

    @Override
    @PostConstruct
    protected void init() {
        super.init();
        // The gauges read the in-memory maps each time they are polled. Every entry counts,
        // PUBRELs and in-flight ones included.
        metricRegistry.register(MetricNames.QUEUED_MESSAGE_GAUGE.getName(), (Gauge<Long>) () -> countQueued(false));
        metricRegistry.register(MetricNames.SHARED_SUBSCRIPTION_GAUGE.getName(), (Gauge<Long>) () -> countQueued(true));
    }

    /**
     * The entries held in the client queues, or in the shared queues, of this node, read from memory.
     */
    private long countQueued(final boolean shared) {
        long count = 0;
        for (final Map<QueueKey, List<Stored>> bucket : queues) {
            for (final Map.Entry<QueueKey, List<Stored>> queue : bucket.entrySet()) {
                // A queue adds its size only when its shared flag matches the one asked for. For
                // example, with a shared queue of 3 entries and a client queue of 2, the shared
                // gauge reads 3 and the queued gauge reads 2.
                count += queue.getKey().isShared() == shared ? queue.getValue().size() : 0;
            }
        }
        return count;
    }

    /**
     * Closes the environments when the node stops.
     */
    @com.google.inject.Inject(optional = true)
    void registerShutdown(@NotNull final ShutdownHookRegistry hooks) {
        // Runs synchronously at low priority and closes every bucket environment through the base
        // class.
        hooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "client queue store";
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
                closeDB();
            }
        });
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
        // One value per key, so the put in write replaces the queue's previous record instead of
        // adding a second one.
        return StoreConfig.WITHOUT_DUPLICATES;
    }

    @Override
    @NotNull
    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Reads every stored queue back into memory.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void countEntries() {
        // A fresh array replaces any maps already held, so whatever was in memory is dropped in
        // favour of what is on disk.
        queues = new Map[bucketCount];
        for (int i = 0; i < bucketCount; i++) {
            final Map<QueueKey, List<Stored>> map = new ConcurrentHashMap<>();
            final Bucket bucket = buckets[i];
            bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
                try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                    while (cursor.getNext()) {
                        final String key = StringBinding.entryToString(cursor.getKey());
                        // getBytesUnsafe may return a backing array longer than the value, so only
                        // getLength bytes are copied.
                        final byte[] bytes = toArray(cursor.getValue());
                        final List<Stored> entries = (List<Stored>) kryo.get().readClassAndObject(new Input(bytes));
                        // Reverses keyString: the first character is the shared flag and the rest
                        // is the queue id, so "1group" becomes QueueKey("group", true).
                        map.put(new QueueKey(key.substring(1), key.charAt(0) == '1'), entries);
                    }
                }
            });
            queues[i] = map;
        }
    }

    @Override
    public void clear(final int bucketIndex) {
        super.clear(bucketIndex);
        // Clearing the storage alone would leave memory still holding the bucket's queues.
        queues[bucketIndex].clear();
    }

    @Override
    public boolean tryAppend(@NotNull final String queue, final boolean shared, @NotNull final PublishMessage update, final long revision,
                             @NotNull final Mode mode, final boolean filterDuplicates, final boolean cleanSession, final int maxQueueSize) {
        // A plain append is the tagged one with ordered false and no executor.
        return tryAppendTagged(queue, shared, update, revision, mode, filterDuplicates, cleanSession, maxQueueSize, false, null);
    }

    @Override
    public List<PublishMessage> appendAll(@NotNull final String queue, final boolean shared, @NotNull final List<PublishMessage> updates,
                                          final long revision, @NotNull final Mode mode, final boolean filterDuplicates,
                                          final boolean cleanSession, final int maxQueueSize) {
        // Each update is tried on its own. A duplicate or a full queue skips that update without
        // stopping later ones, and with DISCARD_OLDEST a later update can drop an earlier one from
        // the same call. The result keeps the accepted updates in input order.
        final List<PublishMessage> accepted = new ArrayList<>();
        for (final PublishMessage update : updates) {
            if (tryAppend(queue, shared, update, revision, mode, filterDuplicates, cleanSession, maxQueueSize)) {
                accepted.add(update);
            }
        }
        return accepted;
    }

    /**
     * Appends at the end of the queue. A queue already holding {@code revision} entries keeps the
     * new message out (DISCARD) or drops its oldest message not in flight (DISCARD_OLDEST).
     *
     * @return false when the message was not stored
     */
    @Override
    public boolean tryAppendTagged(@NotNull final String queue, final boolean shared, @NotNull final PublishMessage update, final long revision,
                                   @NotNull final Mode mode, final boolean filterDuplicates, final boolean cleanSession,
                                   final int maxQueueSize, final boolean ordered, @Nullable final String executor) {
        final QueueKey key = new QueueKey(queue, shared);
        // maxQueueSize picks the bucket and revision is the capacity. A duplicate can only be
        // found in a non-empty list, so the early return below never leaves an empty list behind.
        final List<Stored> entries = queues[maxQueueSize].computeIfAbsent(key, k -> new ArrayList<>());
        // The unique-ID search covers every entry, PUBRELs included.
        if (filterDuplicates && indexOfUniqueId(entries, update.getUniqueId()) >= 0) {
            return false;
        }
        // With revision 3 and 3 entries, DISCARD rejects the message. DISCARD_OLDEST removes the
        // first PUBLISH not in flight and then appends, leaving 3 entries again, and it rejects
        // the message only when every PUBLISH is in flight. A revision of 0 rejects every message,
        // even into an empty queue.
        if (entries.size() >= revision) {
            if (mode != Mode.DISCARD_OLDEST || !dropOldest(entries)) {
                // Drops the list that computeIfAbsent may just have created, so a rejected append
                // leaves no empty queue in the map.
                removeIfEmpty(key, maxQueueSize);
                return false;
            }
        }
        entries.add(new Stored(update, update.getUniqueId()));
        write(key, maxQueueSize);
        return true;
    }

    /**
     * Walks in queue order, so the oldest eligible PUBLISH goes; PUBRELs and in-flight messages
     * are never dropped.
     */
    private static boolean dropOldest(@NotNull final List<Stored> entries) {
        for (final Iterator<Stored> it = entries.iterator(); it.hasNext(); ) {
            final Stored stored = it.next();
            if (stored.entry instanceof PublishMessage && !stored.isInFlight()) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands out the messages not yet in flight, in queue order, at most one per slot of
     * {@code keys}. QoS 1 and 2 messages take the packet ID of their slot and stay queued; for a
     * shared queue they are marked in flight for {@code executor}. QoS 0 messages leave the queue.
     */
    @Override
    @NotNull
    public ImmutableList<PublishMessage> fetchEntriesByIds(@NotNull final String queue, final boolean shared, @NotNull final ImmutableIntArray keys,
                                                           final long revision, @Nullable final String executor, final int maxMessages) {
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> entries = queues[maxMessages].get(key);
        if (entries == null) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<PublishMessage> result = ImmutableList.builder();
        int slot = 0;
        // Stops at the end of the queue, when every packet ID has been used, or after revision
        // handed-out messages when revision is positive. For example, with keys [5,6,7], revision
        // 2 and entries [QoS1 in flight, QoS0, QoS1, QoS1]: the first entry is skipped, the QoS 0
        // message is removed and returned while using up slot 0 and ID 5, the next message gets ID
        // 6, and the loop ends.
        for (final Iterator<Stored> it = entries.iterator(); it.hasNext() && slot < keys.length() && (revision <= 0 || slot < revision); ) {
            final Stored stored = it.next();
            // PUBRELs and messages already in flight are passed over without using a slot.
            if (!(stored.entry instanceof PublishMessage) || stored.isInFlight()) {
                continue;
            }
            final PublishMessage publish = (PublishMessage) stored.entry;
            if (publish.getQos() == Qos.AT_MOST_ONCE) {
                it.remove();
            } else {
                // The packet ID is written into the stored message object, which is also the
                // object returned, so the caller and the queue share it.
                publish.setPacketId(keys.get(slot));
                // In a client queue the marker stays null, and the non-zero packet ID alone marks
                // the message in flight.
                stored.marker = shared ? executor : null;
            }
            result.add(publish);
            slot++;
        }
        // Writes even when nothing changed. If QoS 0 removals emptied the list, write deletes the
        // queue.
        write(key, maxMessages);
        return result.build();
    }

    @Override
    @NotNull
    public ImmutableList<Backend> listEntries(@NotNull final String queue, final boolean shared, final int limit, final long revision, final int maxMessages) {
        final List<Stored> entries = queues[maxMessages].get(new QueueKey(queue, shared));
        if (entries == null) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<Backend> result = ImmutableList.builder();
        long count = 0;
        for (final Stored stored : entries) {
            // With revision 2, the first two entries are added and the third ends the loop.
            // PUBRELs and in-flight entries are returned like any other.
            if (revision > 0 && count++ >= revision) {
                break;
            }
            result.add(stored.entry);
        }
        return result.build();
    }

    /**
     * Puts the PUBREL in place of the entry with its packet ID, or first in the queue.
     *
     * @return the ID under which the PUBREL is stored
     */
    @Override
    @Nullable
    public String addPubrelForClient(@NotNull final String queue, @NotNull final PubrelPacket key, @Nullable final String shard,
                                     final int offset, @Nullable final Boolean externalStore) {
        // PUBRELs go into client queues only, never into shared ones.
        final QueueKey queueKey = new QueueKey(queue, false);
        final List<Stored> entries = queues[offset].computeIfAbsent(queueKey, k -> new ArrayList<>());
        // A given shard becomes the PUBREL's unique ID; otherwise a random UUID is used.
        final String id = shard != null ? shard : UUID.randomUUID().toString();
        final Stored pubrel = new Stored(key, id);
        // A PUBREL replacing the PUBLISH with the same packet ID takes over its place in the
        // order. indexOfPacketId never matches packet ID 0, so such a PUBREL always goes first.
        final int index = indexOfPacketId(entries, key.getPacketId());
        if (index >= 0) {
            entries.set(index, pubrel);
        } else {
            entries.add(0, pubrel);
        }
        write(queueKey, offset);
        return id;
    }

    /**
     * Removes the entry with the packet ID from a client queue.
     *
     * @return the unique ID of the removed entry, null when there was none
     */
    @Override
    @Nullable
    public String removeByPacketId(@NotNull final String queue, final int offset, final int limit) {
        // Here offset is the packet ID and limit is the bucket index. The removed entry's unique
        // ID is returned.
        final QueueKey key = new QueueKey(queue, false);
        final List<Stored> entries = queues[limit].get(key);
        if (entries == null) {
            return null;
        }
        final int index = indexOfPacketId(entries, offset);
        if (index < 0) {
            return null;
        }
        final Stored removed = entries.remove(index);
        write(key, limit);
        return removed.uniqueId;
    }

    @Override
    @Nullable
    public String removeByUniqueId(@NotNull final String queue, final int offset, @Nullable final String executor, final int limit) {
        // Without an executor the packet ID path is taken. Otherwise the executor is the unique ID
        // to remove, and that same string is returned.
        if (executor == null) {
            return removeByPacketId(queue, offset, limit);
        }
        final QueueKey key = new QueueKey(queue, false);
        final List<Stored> entries = queues[limit].get(key);
        if (entries == null) {
            return null;
        }
        final int index = indexOfUniqueId(entries, executor);
        if (index < 0) {
            return null;
        }
        entries.remove(index);
        write(key, limit);
        return executor;
    }

    @Override
    @NotNull
    public ImmutableList<GroupEntry> listAllEntries(@NotNull final String queue, final boolean shared, final int limit) {
        final List<Stored> entries = queues[limit].get(new QueueKey(queue, shared));
        if (entries == null) {
            return ImmutableList.of();
        }
        // Each entry's marker becomes the GroupEntry tag, so storeEntries can bring the in-flight
        // marking back.
        return entries.stream().map(s -> new GroupEntry(s.entry, s.marker, false)).collect(ImmutableList.toImmutableList());
    }

    @Override
    @NotNull
    public ImmutableList<GroupEntry> listPending(@NotNull final String queue, final boolean shared, final int limit) {
        // Returns the same list as listAllEntries, in-flight entries included.
        return listAllEntries(queue, shared, limit);
    }

    @Override
    public int countEntries(@NotNull final String queue, final boolean shared, final int limit) {
        final List<Stored> entries = queues[limit].get(new QueueKey(queue, shared));
        return entries == null ? 0 : entries.size();
    }

    @Override
    public int countPending(@NotNull final String queue, final boolean shared, final int limit) {
        final List<Stored> entries = queues[limit].get(new QueueKey(queue, shared));
        return entries == null ? 0 : (int) entries.stream().filter(s -> !s.isInFlight()).count();
    }

    /**
     * Counts the entries handed out and not yet acknowledged.
     */
    @Override
    public int countFailed(@NotNull final String queue, final boolean shared, final int limit) {
        // Total minus not-in-flight gives the in-flight count: 5 entries with 2 pending gives 3.
        return countEntries(queue, shared, limit) - countPending(queue, shared, limit);
    }

    @Override
    public void purgeEntries(@NotNull final String queue, final boolean shared, final int limit) {
        final QueueKey key = new QueueKey(queue, shared);
        // The record is deleted only when the queue was held in memory.
        if (queues[limit].remove(key) != null) {
            delete(key, limit);
        }
    }

    @Override
    public void removeKeys(@NotNull final String queue, final boolean shared, @NotNull final ImmutableList<String> keys, final int limit) {
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> entries = queues[limit].get(key);
        // removeIf reports whether anything was removed, so the record is rewritten only on a
        // change. A queue emptied this way is deleted by write.
        if (entries != null && entries.removeIf(s -> keys.contains(s.uniqueId))) {
            write(key, limit);
        }
    }

    @Override
    public void removeAllQos0(@NotNull final String queue, final boolean shared, final int limit) {
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> entries = queues[limit].get(key);
        if (entries != null && entries.removeIf(s -> s.entry instanceof PublishMessage && ((PublishMessage) s.entry).getQos() == Qos.AT_MOST_ONCE)) {
            write(key, limit);
        }
    }

    /**
     * A replica's side of a read: the next messages not in flight take the packet IDs in order.
     */
    @Override
    public void writeOffsets(@NotNull final String queue, final boolean shared, @NotNull final ImmutableIntArray offsets,
                             @Nullable final String shard, final int limit) {
        // Every PUBLISH not in flight takes the next ID in queue order, QoS 0 included. Nothing is
        // removed, no revision cap applies, and PUBRELs do not use a slot.
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> entries = queues[limit].get(key);
        if (entries == null) {
            return;
        }
        int slot = 0;
        for (final Stored stored : entries) {
            if (slot >= offsets.length()) {
                break;
            }
            if (stored.entry instanceof PublishMessage && !stored.isInFlight()) {
                ((PublishMessage) stored.entry).setPacketId(offsets.get(slot++));
                stored.marker = shared ? shard : null;
            }
        }
        write(key, limit);
    }

    @Override
    public void writeOffsetsWithKeys(@NotNull final String queue, final boolean shared, @NotNull final ImmutableIntArray offsets,
                                     @NotNull final ImmutableList<String> keys, @Nullable final String shard, final int limit) {
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> entries = queues[limit].get(key);
        if (entries == null) {
            return;
        }
        // Pairs keys[i] with offsets[i] up to the shorter of the two lists. An unknown unique ID
        // leaves its offset unused, and any matching entry is updated whether or not it is in
        // flight, PUBRELs included.
        for (int i = 0; i < keys.size() && i < offsets.length(); i++) {
            final int index = indexOfUniqueId(entries, keys.get(i));
            if (index >= 0) {
                final Stored stored = entries.get(index);
                stored.entry.setPacketId(offsets.get(i));
                stored.marker = shared ? shard : null;
            }
        }
        write(key, limit);
    }

    /**
     * Reads the queues of a bucket in batches of the cursor's size, in key order.
     */
    @Override
    @NotNull
    public Map<QueueKey, ImmutableList<GroupEntry>> groupByAddress(@NotNull final AttributeScope scope, final int limit, @NotNull final BatchedReadCursor cursor) {
        // Sorting by keyString gives a stable order across calls, with all client queues ("0"
        // prefix) before all shared ones ("1" prefix).
        final TreeMap<String, QueueKey> sorted = new TreeMap<>();
        for (final QueueKey key : queues[limit].keySet()) {
            sorted.put(keyString(key), key);
        }
        final Map<QueueKey, ImmutableList<GroupEntry>> result = new java.util.LinkedHashMap<>();
        // lastKey is in keyString form, and tailMap excludes it, so a batch resumes strictly after
        // the last key already read.
        final Map<String, QueueKey> rest = cursor.getLastKey() == null ? sorted : sorted.tailMap(cursor.getLastKey(), false);
        String lastKey = null;
        for (final Map.Entry<String, QueueKey> entry : rest.entrySet()) {
            // Only queues that match the scope count toward the batch, but keys that do not match
            // still move lastKey forward.
            if (result.size() >= cursor.getBatchSize()) {
                break;
            }
            final QueueKey key = entry.getValue();
            if (scope.match(key.getQueueId())) {
                result.put(key, listAllEntries(key.getQueueId(), key.isShared(), limit));
            }
            lastKey = entry.getKey();
        }
        // A full batch leaves the cursor in progress even if no keys remain. The next call then
        // returns an empty map and sets END. With batch size 2 and matching keys 0a, 0b and 0c,
        // the first call returns a and b with lastKey "0b", and the second returns c and ends.
        if (lastKey != null && result.size() >= cursor.getBatchSize()) {
            cursor.setLastKey(lastKey);
            cursor.setState(BatchedReadCursor.CursorState.INPROGRESS);
        } else {
            cursor.setState(BatchedReadCursor.CursorState.END);
        }
        return result;
    }

    @Override
    public void storeEntries(@NotNull final String queue, final boolean shared, @NotNull final ImmutableList<GroupEntry> entries, final int limit) {
        // Replaces the whole queue. A PUBLISH keeps its unique ID, any other entry gets a new
        // random one, and an empty list deletes the queue through write.
        final QueueKey key = new QueueKey(queue, shared);
        final List<Stored> stored = new ArrayList<>();
        for (final GroupEntry entry : entries) {
            final Backend backend = entry.getBackend();
            final String id = backend instanceof PublishMessage ? ((PublishMessage) backend).getUniqueId() : UUID.randomUUID().toString();
            final Stored s = new Stored(backend, id);
            s.marker = entry.getTag();
            stored.add(s);
        }
        queues[limit].put(key, stored);
        write(key, limit);
    }

    @Override
    @NotNull
    public Set<QueueKey> collectAddressesInBucket(@NotNull final AttributeScope scope, final int limit) {
        // An immutable snapshot of the bucket's keys at the time of the call.
        return queues[limit].keySet().stream().filter(key -> scope.match(key.getQueueId())).collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Reports, of the given keys, those without a stored queue, and the shared queues of the
     * bucket that still hold messages.
     */
    @Override
    @NotNull
    public ForgetResult openCursor(@NotNull final ImmutableSet<QueueKey> keys, final int limit) {
        final ImmutableSet.Builder<QueueKey> removed = ImmutableSet.builder();
        for (final QueueKey key : keys) {
            // Because write removes any queue left empty, a key still present here holds at least
            // one entry.
            if (!queues[limit].containsKey(key)) {
                removed.add(key);
            }
        }
        final ImmutableSet.Builder<String> shared = ImmutableSet.builder();
        for (final QueueKey key : queues[limit].keySet()) {
            if (key.isShared()) {
                shared.add(key.getQueueId());
            }
        }
        return new ForgetResult(removed.build(), shared.build());
    }

    /**
     * Removes the entry with the unique ID from a shared queue.
     */
    @Override
    public void removeSharedEntry(@NotNull final String queue, @NotNull final String shard, final int limit) {
        final QueueKey key = new QueueKey(queue, true);
        final List<Stored> entries = queues[limit].get(key);
        // shard is matched against the unique ID, not against the in-flight marker.
        if (entries != null && entries.removeIf(s -> shard.equals(s.uniqueId))) {
            write(key, limit);
        }
    }

    /**
     * Gives the messages marked in flight for {@code shard} back to the shared queue.
     */
    @Override
    public void removeSharedMarker(@NotNull final String queue, @NotNull final String shard, final int limit) {
        final QueueKey key = new QueueKey(queue, true);
        final List<Stored> entries = queues[limit].get(key);
        if (entries != null && release(entries, shard)) {
            write(key, limit);
        }
    }

    /**
     * Gives the messages marked in flight for {@code queue} (a node or client that is gone) back
     * to every shared queue of the bucket.
     */
    @Override
    public void touch(@NotNull final String queue, final int limit) {
        // Only shared queues whose entries actually changed are rewritten. Iterating a
        // ConcurrentHashMap sees a weakly consistent view of the bucket.
        for (final Map.Entry<QueueKey, List<Stored>> entry : queues[limit].entrySet()) {
            if (entry.getKey().isShared() && release(entry.getValue(), queue)) {
                write(entry.getKey(), limit);
            }
        }
    }

    @Override
    @NotNull
    public Set<QueueKey> collectAddresses(@NotNull final AttributeScope scope, final boolean ordered) {
        // ordered is compared with the shared flag, so true selects shared queues and false
        // selects client queues, across every bucket. The returned set is a new, mutable HashSet.
        final Set<QueueKey> keys = new HashSet<>();
        for (final Map<QueueKey, List<Stored>> bucket : queues) {
            for (final QueueKey key : bucket.keySet()) {
                if (key.isShared() == ordered && scope.match(key.getQueueId())) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Clearing both the marker and the packet ID is what makes isInFlight false, so
     * fetchEntriesByIds hands these messages out again.
     */
    private static boolean release(@NotNull final List<Stored> entries, @NotNull final String marker) {
        boolean changed = false;
        for (final Stored stored : entries) {
            if (marker.equals(stored.marker)) {
                stored.marker = null;
                stored.entry.setPacketId(0);
                changed = true;
            }
        }
        return changed;
    }

    private static int indexOfUniqueId(@NotNull final List<Stored> entries, @Nullable final String uniqueId) {
        for (int i = 0; i < entries.size(); i++) {
            // A null uniqueId never equals a stored ID, so the search returns -1.
            if (entries.get(i).uniqueId.equals(uniqueId)) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfPacketId(@NotNull final List<Stored> entries, final int packetId) {
        for (int i = 0; i < entries.size(); i++) {
            // Packet ID 0 means no ID has been assigned, so it never matches; otherwise every
            // message not yet handed out would match.
            if (packetId != 0 && entries.get(i).entry.getPacketId() == packetId) {
                return i;
            }
        }
        return -1;
    }

    private void removeIfEmpty(@NotNull final QueueKey key, final int bucket) {
        final List<Stored> entries = queues[bucket].get(key);
        if (entries != null && entries.isEmpty()) {
            queues[bucket].remove(key);
        }
    }

    @NotNull
    private static String keyString(@NotNull final QueueKey key) {
        // ("orders", true) gives "1orders"; countEntries splits keys on this one-character prefix.
        return (key.isShared() ? "1" : "0") + key.getQueueId();
    }

    private void write(@NotNull final QueueKey key, final int bucketIndex) {
        final List<Stored> entries = queues[bucketIndex].get(key);
        if (entries == null || entries.isEmpty()) {
            queues[bucketIndex].remove(key);
            delete(key, bucketIndex);
            return;
        }
        // The buffer starts at 256 bytes and grows without limit. The list is written as an
        // ArrayList, so readClassAndObject rebuilds an ArrayList that later appends and removals
        // can change.
        final Output output = new Output(256, -1);
        kryo.get().writeClassAndObject(output, new ArrayList<>(entries));
        final ArrayByteIterable value = new ArrayByteIterable(output.toBytes());
        final Bucket bucket = buckets[bucketIndex];
        // Each change runs in its own transaction, and under WITHOUT_DUPLICATES the put overwrites
        // the previous record.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, StringBinding.stringToEntry(keyString(key)), value));
    }

    private void delete(@NotNull final QueueKey key, final int bucketIndex) {
        final Bucket bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().delete(txn, StringBinding.stringToEntry(keyString(key))));
    }

    @NotNull
    private static byte[] toArray(@NotNull final ByteIterable iterable) {
        final byte[] bytes = new byte[iterable.getLength()];
        System.arraycopy(iterable.getBytesUnsafe(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * One queue entry: the PUBLISH or PUBREL, its unique ID and, in a shared queue, whom it is
     * in flight for.
     */
    static class Stored {
        /**
         * The fields stay mutable because fetching, releasing and storing set the marker and
         * packet ID in place. The entry object is shared with the lists and GroupEntries handed to
         * callers.
         */
        Backend entry;
        String uniqueId;
        @Nullable
        String marker;

        Stored(@NotNull final Backend entry, @NotNull final String uniqueId) {
            this.entry = entry;
            this.uniqueId = uniqueId;
        }

        boolean isInFlight() {
            // A shared entry is in flight through its marker, a client-queue entry through a
            // non-zero packet ID.
            return marker != null || entry.getPacketId() != 0;
        }
    }

    /**
     * What forget learns from the store: the queue keys whose clock goes, and the shared queues to
     * check for subscribers.
     */
    public static class ForgetResult {

        /**
         * Keys given to openCursor that the bucket does not hold.
         */
        @NotNull
        private final ImmutableSet<QueueKey> removedKeys;
        /**
         * Ids of the bucket's shared queues, which hold at least one entry each.
         */
        @NotNull
        private final ImmutableSet<String> sharedQueueIds;

        public ForgetResult(@NotNull final ImmutableSet<QueueKey> removedKeys, @NotNull final ImmutableSet<String> sharedQueueIds) {
            this.removedKeys = removedKeys;
            this.sharedQueueIds = sharedQueueIds;
        }

        @NotNull
        public ImmutableSet<QueueKey> getRemovedKeys() {
            return removedKeys;
        }

        @NotNull
        public ImmutableSet<String> getSharedQueueIds() {
            return sharedQueueIds;
        }
    }
}
