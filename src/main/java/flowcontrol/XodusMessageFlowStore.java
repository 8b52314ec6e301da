package flowcontrol;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import metrics.MetricNames;

import app.row.AbstractBucketedStore;
import app.row.BatchedReadCursor;
import app.row.FlowConfiguration;

import app.config.ConfigReader;

import config.ConfigParams;

import storage.Bucket;

import utils.ByteUtil;

import common.AttributeScope;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;

/**
 * One Xodus store per bucket. Each entry is an encoded topic and packet id key with an empty
 * value, so the presence of the key is the whole record.
 */
@LazySingleton
public class XodusMessageFlowStore extends AbstractBucketedStore implements MessageFlowStore {

    @NotNull
    private static final Logger LOGGER = LoggerFactory.getLogger(XodusMessageFlowStore.class);

    private static final String STORE_NAME = "incoming_message_flow";

    private static final String VERSION = "040200";

    private static final ByteIterable EMPTY_VALUE = new ArrayByteIterable(new byte[0]);

    private final KeyCodec keyCodec = new KeyCodec();

    /**
     * In-memory count behind the gauge. countEntries adds every stored entry, and every write that
     * adds or deletes a key moves it. It is not persisted.
     */
    private final AtomicLong entryCount = new AtomicLong();

    @Inject
    protected XodusMessageFlowStore(
            @NotNull final ConfigReader configReader,
            @NotNull final FlowConfiguration flowConfiguration,
            @NotNull final ByteUtil byteUtil,
            @NotNull final MetricRegistry metricRegistry,
            @NotNull final ConfigParams serviceConfig) {
        super(configReader, flowConfiguration, byteUtil, metricRegistry, serviceConfig, "persistence.bucket.count");
        metricRegistry.register(MetricNames.INCOMING_MESSAGE_FLOW_COUNT.getName(), (Gauge<Long>) entryCount::get);
    }

    @Override
    @PostConstruct
    protected void init() {
        super.init();
    }

    @Override
    protected void countEntries() {
        // Walks every entry of every bucket once in read-only transactions, so the cost grows with
        // the total number of stored entries.
        Preconditions.checkNotNull(buckets, "Buckets must be initialized at this point");
        for (Bucket bucket : buckets) {
            bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
                try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                    while (cursor.getNext()) {
                        entryCount.incrementAndGet();
                    }
                }
            });
        }
    }

    @Override
    public boolean contains(@NotNull final String topic, final int packetId, final int shardKey) {
        // shardKey indexes the buckets array directly and must be below the bucket count.
        final Bucket bucket = buckets[shardKey];
        final FlowKey flowKey = new FlowKey(topic, packetId);
        final ByteIterable encodedKey = keyCodec.encodeKey(flowKey);
        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> bucket.getStore().get(txn, encodedKey) != null);
    }

    @Override
    public boolean add(@NotNull final String topic, final int packetId, final int shardKey) {

        final Bucket bucket = buckets[shardKey];
        final FlowKey flowKey = new FlowKey(topic, packetId);
        final ByteIterable encodedKey = keyCodec.encodeKey(flowKey);

        // Every value is the same empty array, so put returns false for a key already present and
        // the count rises only for new entries.
        boolean added =
                bucket.getEnvironment().computeInExclusiveTransaction(txn -> bucket.getStore().put(txn, encodedKey, EMPTY_VALUE));
        if (added) {
            entryCount.incrementAndGet();
        }
        return added;
    }

    @Override
    public boolean remove(@NotNull final String topic, final int packetId, final int shardKey) {

        final Bucket bucket = buckets[shardKey];
        final FlowKey flowKey = new FlowKey(topic, packetId);
        final ByteIterable encodedKey = keyCodec.encodeKey(flowKey);

        // delete returns false when the key is absent, which leaves the count unchanged.
        boolean removed =
                bucket.getEnvironment().computeInExclusiveTransaction(txn -> bucket.getStore().delete(txn, encodedKey));
        if (removed) {
            entryCount.decrementAndGet();
        }
        return removed;
    }

    @Override
    public void removeTopic(@NotNull final String topic, final int shardKey) {
        visitTopic(topic, new DeleteCallback(), shardKey);
    }

    @Override
    public void removeMatching(@NotNull final AttributeScope matcher, final int shardKey) {
        final Bucket bucket = buckets[shardKey];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                if (!cursor.getNext()) {
                    // the store is empty
                    return;
                }
                FlowKey key;
                // Each pass handles one topic run. visitRemaining leaves the cursor on the first
                // entry of the next topic and returns false at the end of the store.
                boolean remaining = true;
                // walk through all topics in the store
                while (remaining) {
                    // decode the flow  key
                    key = keyCodec.decodeKey(cursor.getKey());
                    // test for matched topic
                    if (matcher.match(key.getTopic())) {
                        // the topic matches -> start to remove the remaining packet ids
                        remaining = visitRemaining(new DeleteCallback(), cursor);
                    } else {
                        // visit the next topics and packet ids
                        remaining = visitRemaining((topic, cursor1) -> {
                            // just do nothing here
                        }, cursor);
                    }
                }
            }
        });
    }

    @Override
    @NotNull
    public ImmutableSet<Integer> getPacketIds(@NotNull final String topic, final int shardKey) {

        ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
        visitTopic(topic, (key, cursor) -> builder.add(key.getPacketId()), shardKey);
        return builder.build();
    }

    @Override
    public void putPacketIds(@NotNull final String topic, @NotNull final ImmutableSet<Integer> packetIds, final int shardKey) {

        final Bucket bucket = buckets[shardKey];
        // Packet id 0 gives the smallest key with this topic's prefix, so the range search starts
        // at the topic's first entry.
        final ByteIterable encodedKey = keyCodec.encodeKey(new FlowKey(topic, 0));

        // Deletion and insertion share one exclusive transaction, so they commit together.
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            // first remove all existing contents for this topic
            visitTopicInTransaction(topic, new DeleteCallback(), bucket, encodedKey, txn);
            // now replace the contents
            for (Integer packetId : packetIds) {
                FlowKey flowKey = new FlowKey(topic, packetId);
                bucket.getStore().put(txn, keyCodec.encodeKey(flowKey), EMPTY_VALUE);
                // Every put adds a new key: the topic's entries were just deleted and the set
                // holds no repeats.
                entryCount.incrementAndGet();
            }
        });
    }

    /**
     * Fetch a batch of topics matching the given scope together with their packet ids.
     *
     * @param matcher                  Matches the topics to fetch.
     * @param shardKey                 The shard key to read topics from.
     * @param cursor                   A cursor to track where in the store this batch needs to start / ends
     * @return The fetched topics with their packet ids.
     */
    @NotNull
    @Override
    public ImmutableSet<TopicSubscription> fetchBatch(@NotNull final AttributeScope matcher,
                                                      final int shardKey,
                                                      @NotNull final BatchedReadCursor cursor) {
        final Bucket bucket = buckets[shardKey];

        // short circuit for END cursors
        if (cursor.getState() == BatchedReadCursor.CursorState.END) {
            // END means an earlier call already reached the end of this bucket.
            return ImmutableSet.of();
        }

        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            try (Cursor c = bucket.getStore().openCursor(txn)) {
                // On INPROGRESS, lastKey is the topic where the previous batch stopped and which
                // was not yet read. If it was deleted meanwhile, the range search lands on the
                // next larger key.
                boolean result;
                // if there is still a topic left from the last batch for processing
                if (cursor.getState() == BatchedReadCursor.CursorState.INPROGRESS) {

                    // since there could be deletes between reads, we need to search for the next matching topic
                    result = c.getSearchKeyRange(keyCodec.encodeKey(new FlowKey(cursor.getLastKey(), 0))) != null;
                    if (!result) {
                        // no entries left at or after the last key, terminate the read.
                        cursor.setState(BatchedReadCursor.CursorState.END);
                        return ImmutableSet.of();
                    }
                } else {
                    // continue with the first record in the store
                    if (!c.getNext()) {
                        // the store is empty, mark the cursor as EOF and return
                        cursor.setState(BatchedReadCursor.CursorState.END);
                        return ImmutableSet.of();
                    }
                }

                // Counts matched topics, not packet ids.
                int currentSize = 0;
                ImmutableSet.Builder<TopicSubscription> builder = ImmutableSet.builder();
                FlowKey key;
                boolean eof = false;
                while (!eof) {
                    ImmutableSet.Builder<Integer> packetIdsBuilder = ImmutableSet.builder();
                    key = keyCodec.decodeKey(c.getKey());
                    if (matcher.match(key.getTopic())) {
                        // visit all packet ids for this topic
                        eof = !visitRemaining((topic, cursor1) -> packetIdsBuilder.add(topic.getPacketId()), c);
                        // add the topic with its packet ids
                        builder.add(new TopicSubscription(key.getTopic(), packetIdsBuilder.build()));
                        // check if we reached the size to prepare for return
                        if (!eof) {
                            // Counted only when another topic follows. When the last topic
                            // matched, the loop ends and the batch returns as END.
                            currentSize++;
                            // Worked example: batch size 2 with matching topics A, B and C. After
                            // B the count reaches 2 and the cursor already sits on C, so lastKey
                            // becomes C and the next call starts there.
                            if (currentSize >= cursor.getBatchSize()) {
                                cursor.setState(BatchedReadCursor.CursorState.INPROGRESS);
                                cursor.setLastKey(keyCodec.decodeKey(c.getKey()).getTopic());
                                return builder.build();
                            }
                        }
                    } else {
                        // skip the entries of this topic
                        eof = !visitRemaining((topic, cursor1) -> {}, c);
                    }
                }

                // Reached only when the store ran out, so later calls return empty at once.
                cursor.setState(BatchedReadCursor.CursorState.END);
                return builder.build();
            }
        });
    }

    private void visitTopic(@NotNull final String topic,
                            @NotNull final CursorCallback cursorCallback,
                            final int shardKey) {

        final Bucket bucket = buckets[shardKey];
        final ByteIterable encodedKey = keyCodec.encodeKey(new FlowKey(topic, 0));

        // Runs in an exclusive transaction even when the callback only reads, as in getPacketIds.
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> visitTopicInTransaction(topic, cursorCallback, bucket, encodedKey, txn));
    }

    private void visitTopicInTransaction(@NotNull final String topic,
                            @NotNull final CursorCallback cursorCallback,
                            @NotNull final Bucket bucket,
                            @NotNull final ByteIterable encodedKey,
                            @NotNull final Transaction txn) {
        try (Cursor cursor = bucket.getStore().openCursor(txn)) {

            // getSearchKeyRange positions at the first key not less than encodedKey and returns
            // null when there is none.
            if (cursor.getSearchKeyRange(encodedKey) == null) {
                // the store is either empty, or there are no matches for encodedKey, exit.
                return;
            }
            do {
                FlowKey flowKey = keyCodec.decodeKey(cursor.getKey());
                // Stops at the first key of another topic. This relies on all entries of one topic
                // being adjacent after the topic's first key.
                if (!flowKey.getTopic().equals(topic)) {
                    // no more entries for this topic, exit.
                    return;
                }
                // The callback may delete the current entry; the loop then continues with getNext.
                cursorCallback.call(flowKey, cursor);
            } while (cursor.getNext());
        }
    }

    /**
     * Visit the current entry and all following entries of the same topic. The cursor must be positioned before
     * calling this method.
     *
     * @param callback The callback to apply.
     * @param cursor The cursor to read from.
     * @return Whether an entry of another topic follows.
     */
    private boolean visitRemaining(@NotNull final CursorCallback callback, @NotNull final Cursor cursor) {
        // Precondition: the cursor is on a valid entry. Returns true when it stopped on another
        // topic's first entry, and false when getNext ran past the last entry.
        FlowKey topic = keyCodec.decodeKey(cursor.getKey());
        String firstTopic = topic.getTopic();
        callback.call(topic, cursor);
        // now visit the remaining entries of this topic
        boolean result;
        while((result = cursor.getNext())) {
            // decode
            topic = keyCodec.decodeKey(cursor.getKey());
            // check for no longer matching topic
            if (!topic.getTopic().equals(firstTopic)) {
                // the cursor now points at the next topic
                result = true;
                break;
            }
            callback.call(topic, cursor);
        }
        // return the remaining state
        return result;
    }

    @Override
    @NotNull
    protected String getStoreName() {
        return STORE_NAME;
    }

    @NotNull
    @Override
    protected String getVersion() {
        return VERSION;
    }

    @NotNull
    @Override
    protected StoreConfig getStoreConfig() {
        // Without duplicates allows only one value per key, which add and remove rely on for their
        // true or false results.
        return StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING;
    }

    @NotNull
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * A plain POJO that represent a unique combination of topic and packet ID.
     */
    public static class FlowKey {
        @NotNull
        private final String topic;
        private final int packetId;

        public FlowKey(@NotNull final String topic, final int packetId) {
            this.topic = topic;
            this.packetId = packetId;
        }

        @NotNull
        public String getTopic() {
            return topic;
        }

        public int getPacketId() {
            return packetId;
        }
    }

    private interface CursorCallback {
        void call(@NotNull FlowKey key, @NotNull Cursor cursor);
    }

    private class DeleteCallback implements CursorCallback {
        @Override
        public void call(@NotNull FlowKey key, @NotNull Cursor cursor) {
            // Decrements before deleting, once per visited entry, to mirror the increments in add
            // and putPacketIds.
            entryCount.decrementAndGet();
            cursor.deleteCurrent();
        }
    }
}
