/*
 * Keeps attributes in bucketed Xodus stores where one encoded primary key holds several duplicate
 * values, one per secondary key, each encoded by EntryCodec with the secondary key as its name.
 * Every operation picks a bucket, opens a cursor inside a transaction of that bucket's
 * environment, positions it on the key and walks the key's duplicates with getNextDup. A value
 * with neither name nor data is a timestamp-only entry: put writes one for null data, getAndRemove
 * writes one so a key is not left empty, live reads skip it, and removeExpired deletes it once
 * older than the cutoff.
 */
package app.row;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;
import annotations.Nullable;

import app.keyindex.CompoundKey;
import app.keyindex.IndexedSet;
import app.keyindex.PrimaryKey;
import app.keyindex.Record;
import app.keyindex.TimestampedValue;
import app.keyindex.ValueSet;
import app.row.BatchedReadCursor.CursorState;

import app.config.ConfigReader;

import config.ConfigParams;

import storage.Bucket;
import buckets.BucketRouter;

import utils.ByteUtil;

import persistence.api.AttributeStore;

import common.AttributeScope;

import java.nio.charset.Charset;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ExodusAttributeStore extends AbstractBucketedStore implements AttributeStore {

    private static final Logger LOG = LoggerFactory.getLogger(ExodusAttributeStore.class);
    private static final String STORE_NAME = "attribute";
    private static final String STORE_TAG = "040000";

    @NotNull
    private final EntryCodec entryCodec = new EntryCodec();
    @NotNull private final KeyCodec keyCodec = new KeyCodec();

    @Inject
    ExodusAttributeStore(
          @NotNull ConfigReader configReader,
          @NotNull FlowConfiguration flowConfiguration,
          @NotNull ByteUtil byteUtil,
          @NotNull MetricRegistry metricsRegistry,
          @NotNull ConfigParams config
    ) {
        super(
                configReader, flowConfiguration, byteUtil,
                metricsRegistry, config, "persistence.bucket.count"
        );
    }

    @Override
    @NotNull
    protected String getStoreName() {
        return STORE_NAME;
    }

    @Override
    @NotNull
    protected String getVersion() {
        return STORE_TAG;
    }

    @Override
    @NotNull
    protected StoreConfig getStoreConfig() {
        // Duplicates let one key carry many values; every getNextDup loop below depends on this
        // configuration.
        return StoreConfig.WITH_DUPLICATES_WITH_PREFIXING;
    }

    @Override
    @NotNull
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    @PostConstruct
    protected void init() {
        super.init();
    }

    @Override
    protected void postInit() {
        // nothing to do for this store
    }

    /**
     * Runs in one write transaction. With no stored values it simply adds the new one. If the
     * secondary key is null, or the key's first value has no name, every value under the key is
     * removed first; otherwise only the value whose name matches is removed. Null data is stored
     * as a timestamp-only entry instead of a record.
     */
    @Override
    public void put(
            @NotNull final CompoundKey compositeKey,
            @Nullable final byte[] data,
            final long lastUpdate,
            final int bucketIndex) {

        checkBucketIndex(bucketIndex);
        Bucket bucket = buckets[bucketIndex];
        byte[] keyBytes = keyCodec.encode(compositeKey.getPrimaryKey());

        bucket.getEnvironment().executeInTransaction(txn -> {
            Store store = bucket.getStore();
            try (Cursor cursor = store.openCursor(txn)) {
                ByteIterable key = ByteIterableUtil.fromBytes(keyBytes);

                if (cursor.getSearchKey(key) == null) {
                    if (data == null) {
                        storeEntry(store, txn, key, lastUpdate);
                    } else {
                        ByteIterable value = ByteIterableUtil.fromBytes(
                                entryCodec.serialize(
                                        new Record(
                                                compositeKey.getSecondaryKey(),
                                                data,
                                                lastUpdate)
                                )
                        );
                        store.add(txn, key, value);
                    }
                } else {
                    String name = compositeKey.getSecondaryKey();
                    byte[] currentRecord = ByteIterableUtil.toBytes(cursor.getValue());

                    // getSearchKey left the cursor on the key's first value, so the delete loop
                    // starts there and clears every duplicate of the key.
                    if (name == null || entryCodec.matchesKey(currentRecord, null)) {
                        do {
                            cursor.deleteCurrent();
                        } while (cursor.getNextDup());

                        if (data == null) {
                            storeEntry(store, txn, key, lastUpdate);
                        } else {
                            ByteIterable value = ByteIterableUtil.fromBytes(
                                    entryCodec.serialize(
                                            new Record(
                                                    compositeKey.getSecondaryKey(),
                                                    data,
                                                    lastUpdate)
                                    )
                            );
                            store.add(txn, key, value);
                        }
                    } else {
                        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
                        boolean found = false;

                        // Stops on the first value whose name matches; if none does, the cursor
                        // ends on the key's last value and nothing is deleted.
                        do {
                            currentRecord = ByteIterableUtil.toBytes(cursor.getValue());
                            if (entryCodec.matchesKey(currentRecord, nameBytes)) {
                                found = true;
                                break;
                            }
                        } while (cursor.getNextDup());

                        if (found) {
                            cursor.deleteCurrent();
                        }

                        // With null data the secondary key is not kept: the entry written has no
                        // name, only the timestamp.
                        if (data == null) {
                            storeEntry(store, txn, key, lastUpdate);
                        } else {
                            ByteIterable value = ByteIterableUtil.fromBytes(
                                    entryCodec.serialize(
                                            new Record(
                                                    compositeKey.getSecondaryKey(),
                                                    data,
                                                    lastUpdate)
                                    )
                            );
                            store.add(txn, key, value);
                        }
                    }
                }
            }
        });
    }

    /**
     * Read-only lookup returning the first value whose name matches the secondary key, or null
     * when the key or the name is absent. A null secondary key matches a nameless value, so a
     * timestamp-only entry comes back as a TimestampedValue with null data.
     */
    @Override
    public TimestampedValue get(
            @NotNull final CompoundKey key,
            final int bucketIndex
    ) {

        checkBucketIndex(bucketIndex);
        Bucket bucket = buckets[bucketIndex];
        byte[] keyBytes = keyCodec.encode(key.getPrimaryKey());

        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                ByteIterable searchKey = ByteIterableUtil.fromBytes(keyBytes);

                if (cursor.getSearchKey(searchKey) == null) {
                    return null;
                }

                byte[] targetName = key.getSecondaryKey() == null
                        ? null
                        : key.getSecondaryKey().getBytes(Charset.forName("UTF-8"));

                do {
                    byte[] currentRecord = ByteIterableUtil.toBytes(cursor.getValue());
                    if (entryCodec.matchesKey(currentRecord, targetName)) {
                        return entryCodec.deserializeValue(currentRecord);
                    }
                } while (cursor.getNextDup());
                return null;
            }
        });
    }

    /**
     * Removes and returns a value in one write transaction, leaving the key with at least one
     * value in every branch. An absent key gets a timestamp-only entry and yields null. A null
     * secondary key deletes every value and returns one only if exactly one was stored: two values
     * give removedCount 2 and a null result. A named key deletes only its first match and adds a
     * timestamp-only entry only if that emptied the key.
     */
    @Override
    public TimestampedValue getAndRemove(
            @NotNull final CompoundKey compositeKey,
            final long timestamp,
            final int bucketIndex
    ) {

        checkBucketIndex(bucketIndex);
        Bucket bucket = buckets[bucketIndex];
        byte[] keyBytes = keyCodec.encode(compositeKey.getPrimaryKey());

        return bucket.getEnvironment().computeInTransaction(txn -> {
            Store store = bucket.getStore();
            try (Cursor cursor = store.openCursor(txn)) {
                ByteIterable key = ByteIterableUtil.fromBytes(keyBytes);

                if (cursor.getSearchKey(key) == null) {
                    storeEntry(store, txn, key, timestamp);
                    return null;
                }

                TimestampedValue result = null;
                String targetName = compositeKey.getSecondaryKey();

                if (targetName == null) {
                    ByteIterable found = null;
                    int removedCount = 0;

                    do {
                        // The post-increment tests the old count, so only the first value is
                        // captured before its deletion.
                        if (removedCount++ == 0) {
                            found = cursor.getValue();
                        }
                        cursor.deleteCurrent();
                    } while (cursor.getNextDup());

                    if (removedCount == 1) {
                        result = entryCodec.deserializeValue(ByteIterableUtil.toBytes(found));
                    }

                    storeEntry(store, txn, key, timestamp);
                } else {
                    byte[] nameBytes = targetName.getBytes(Charset.forName("UTF-8"));

                    do {
                        byte[] currentRecord = ByteIterableUtil.toBytes(cursor.getValue());
                        if (entryCodec.matchesKey(currentRecord, nameBytes)) {
                            result = entryCodec.deserializeValue(currentRecord);
                            cursor.deleteCurrent();
                            break;
                        }
                    } while (cursor.getNextDup());

                    if (store.get(txn, key) == null) {
                        storeEntry(store, txn, key, timestamp);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Writes a 16-byte record with no name and no data, carrying only the timestamp, through
     * Store.put rather than add.
     */
    private void storeEntry(
            Store store,
            @NotNull Transaction txn,
            @NotNull ByteIterable key,
            long timestamp
    ) {
        ByteIterable value = ByteIterableUtil.fromBytes(
                entryCodec.serialize(new Record(null, null, timestamp))
        );
        store.put(txn, key, value);
    }

    /**
     * Works out the bucket itself from the key string and bucketCount instead of taking an index,
     * and keeps only values that carry data; a key holding only timestamp-only entries gives null
     * rather than an empty set.
     */
    @Override
    public ValueSet getMessages(@NotNull final PrimaryKey primaryKey) {
        int bucketIndex = BucketRouter.bucketIndexFor(primaryKey.getKey(), bucketCount);
        Bucket bucket = buckets[bucketIndex];
        byte[] keyBytes = keyCodec.encode(primaryKey);

        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                if (cursor.getSearchKey(ByteIterableUtil.fromBytes(keyBytes)) == null) {
                    return null;
                }

                ImmutableSet<Record> entries = readEntries(cursor, false);
                return entries.isEmpty() ? null : new ValueSet(entries);
            }
        });
    }

    /**
     * Unlike getMessages, keeps dataless values and returns an empty set, not null, for an absent
     * key.
     */
    @NotNull
    @Override
    public Set<Record> getAllEntries(
            @NotNull final PrimaryKey primaryKey,
            final int bucketIndex
    ) {
        Bucket bucket = buckets[bucketIndex];
        byte[] keyBytes = keyCodec.encode(primaryKey);

        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                if (cursor.getSearchKey(ByteIterableUtil.fromBytes(keyBytes)) != null) {
                    return readEntries(cursor, true);
                }
                return ImmutableSet.of();
            }
        });
    }

    /**
     * The cursor must already sit on a key's first value. The loop reads that key's duplicates
     * only and leaves the cursor on its last one, so a following getNext moves on past this key.
     * includeExpired false drops values with no data.
     */
    @NotNull
    private ImmutableSet<Record> readEntries(
            @NotNull final Cursor cursor,
            boolean includeExpired
    ) {
        ImmutableSet.Builder<Record> builder = ImmutableSet.builder();
        do {
            byte[] record = ByteIterableUtil.toBytes(cursor.getValue());
            if (includeExpired || entryCodec.hasValue(record)) {
                builder.add(entryCodec.deserialize(record));
            }
        } while (cursor.getNextDup());

        return builder.build();
    }

    /**
     * Reads up to the batch size of matching keys from one bucket, each with all its values, and
     * records in the BatchedReadCursor where the next call resumes. Example with batch size 2: the
     * second matching key is saved as lastKey with state INPROGRESS; if it was the bucket's last
     * key, the next call finds nothing after it and ends. A batch size of 0 or less still returns
     * one key per call, since count is already 1 at the check.
     */
    @Override
    @NotNull
    public ImmutableList<IndexedSet> readBatch(
            @NotNull final AttributeScope filter,
            final int bucketIndex,
            @NotNull final BatchedReadCursor batchedReadCursor
    ) {
        Preconditions.checkNotNull(filter, "AttributeFilter must not be null");
        Preconditions.checkNotNull(batchedReadCursor, "BatchedReadCursor must not be null");

        Bucket bucket = buckets[bucketIndex];

        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            ImmutableList.Builder<IndexedSet> builder = ImmutableList.builder();

            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                int count = 0;

                // An END cursor yields an empty list. INPROGRESS with a saved key repositions to
                // the first key after that already read key, and ends the read if none remains.
                if (batchedReadCursor.getState().equals(CursorState.INPROGRESS)
                        && batchedReadCursor.getLastKey() != null) {
                    // getSearchKeyRange lands on the first key at or after the saved one; when it
                    // lands on the saved key itself, getNextNoDup skips past all its duplicates.
                    final ByteIterable lastKey = ByteIterableUtil.fromString(batchedReadCursor.getLastKey());
                    if (cursor.getSearchKeyRange(lastKey) == null
                            || (cursor.getKey().compareTo(lastKey) == 0 && !cursor.getNextNoDup())) {
                        batchedReadCursor.setState(CursorState.END);
                        return builder.build();
                    }
                } else if (batchedReadCursor.getState().equals(CursorState.END)) {
                    return builder.build();
                }

                do {
                    ByteIterable keyIterable = cursor.getKey();
                    // An empty key, as a cursor not yet positioned on a START call reports, is
                    // skipped; continue inside a do-while still evaluates getNext, so the cursor
                    // advances.
                    if (keyIterable == ByteIterable.EMPTY) {
                        continue;
                    }

                    PrimaryKey primaryKey = keyCodec.decode(ByteIterableUtil.toBytes(keyIterable));

                    // For a key that does not match, getNext steps to its next duplicate rather
                    // than the next key, so each of its values is decoded and tested in turn with
                    // the same result.
                    if (filter.match(primaryKey.getKey())) {
                        ImmutableSet<Record> entries = readEntries(cursor, true);
                        count++;

                        builder.add(new IndexedSet(primaryKey, entries));

                        if (batchedReadCursor.getBatchSize() <= count) {
                            // Kept as a string so the state can outlive this transaction; the
                            // resume branch above rebuilds the bytes with fromString.
                            batchedReadCursor.setLastKey(ByteIterableUtil.toKeyString(keyIterable));
                            batchedReadCursor.setState(CursorState.INPROGRESS);
                            return builder.build();
                        }
                    }
                } while (cursor.getNext());
            }

            // Reached only once getNext runs out of entries, meaning the whole bucket has been
            // read.
            batchedReadCursor.setState(CursorState.END);
            return builder.build();
        });
    }

    /**
     * Deletes, in one write transaction, every key whose decoded key string matches the filter,
     * together with all its values, and returns those strings. The internal flag is dropped from
     * the result, so flagged and unflagged forms of one string appear once.
     */
    @Override
    @NotNull
    public Set<String> removeMatching(
            @NotNull final AttributeScope scopeFilter,
            final int bucketIndex
    ) {

        Bucket bucket = buckets[bucketIndex];

        return bucket.getEnvironment().computeInTransaction(txn -> {
            Store store = bucket.getStore();
            ImmutableSet.Builder<String> deletedKeys = ImmutableSet.builder();

            try (Cursor cursor = store.openCursor(txn)) {
                // getNext on a fresh cursor moves to the first entry, so the walk starts at the
                // beginning of the bucket.
                while (cursor.getNext()) {
                    ByteIterable keyIterable = cursor.getKey();
                    byte[] keyBytes = ByteIterableUtil.toBytes(keyIterable);
                    PrimaryKey primaryKey = keyCodec.decode(keyBytes);
                    String key = primaryKey.getKey();

                    if (scopeFilter.match(key)) {
                        deletedKeys.add(key);
                        do {
                            cursor.deleteCurrent();
                        } while (cursor.getNextDup());
                    }
                }
            }
            return deletedKeys.build();
        });
    }

    /**
     * Calls put once per record, so each record gets its own transaction; a failure part way
     * leaves the records already written in place.
     */
    @Override
    public void putAll(
            @NotNull final PrimaryKey primaryKey,
            @NotNull final ValueSet values,
            final int bucketIndex
    ) {
        for (Record record : values.getValues()) {
            put(
                    new CompoundKey(primaryKey, record.getName()),
                    record.getData(),
                    record.getVersion(),
                    bucketIndex
            );
        }
    }

    /**
     * Deletes dataless values stamped before now minus expirationInMillis and returns the key
     * strings involved; a closed store returns an empty set without touching the bucket. Example:
     * now 10000 and expirationInMillis 3000 give a cutoff of 7000, so an entry stamped 6500 is
     * removed.
     */
    @Override
    @NotNull
    public Set<String> removeExpired(
            final long expirationInMillis,
            final int bucketIndex
    ) {

        if (closed.get()) {
            return ImmutableSet.of();
        }

        Bucket bucket = buckets[bucketIndex];
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        bucket.getEnvironment().executeInTransaction(txn -> {
            Store store = bucket.getStore();
            try (Cursor outer = store.openCursor(txn); Cursor inner = store.openCursor(txn)) {
                long cutoff = System.currentTimeMillis() - expirationInMillis;

                while (outer.getNext()) {
                    byte[] record = ByteIterableUtil.toBytes(outer.getValue());

                    if (!entryCodec.hasValue(record) && entryCodec.compareTimestampTo(record, cutoff) < 0) {
                        byte[] keyBytes = ByteIterableUtil.toBytes(outer.getKey());
                        // toggleFlag changes keyBytes in place, so from here on they address the
                        // counterpart key with the opposite flag; decoding them still yields the
                        // same key string.
                        keyCodec.toggleFlag(keyBytes);

                        // The key string is reported when the counterpart is absent, or when its
                        // first value is also dataless and older than the cutoff, in which case
                        // that first value is deleted too; only the counterpart's first value is
                        // checked.
                        if (inner.getSearchKey(ByteIterableUtil.fromBytes(keyBytes)) == null) {
                            builder.add(keyCodec.decode(keyBytes).getKey());
                        } else {
                            byte[] latest = ByteIterableUtil.toBytes(inner.getValue());
                            if (!entryCodec.hasValue(latest) && entryCodec.compareTimestampTo(latest, cutoff) < 0) {
                                builder.add(keyCodec.decode(keyBytes).getKey());
                                inner.deleteCurrent();
                            }
                        }
                        // The expired value itself is deleted whichever way the counterpart check
                        // went.
                        outer.deleteCurrent();
                    }
                }
            }
        });

        return builder.build();
    }
}
