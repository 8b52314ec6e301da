package persistence.api;

import com.google.common.collect.ImmutableList;

import app.keyindex.CompoundKey;
import app.keyindex.IndexedSet;
import app.keyindex.PrimaryKey;
import app.keyindex.Record;
import app.keyindex.TimestampedValue;
import app.keyindex.ValueSet;
import app.row.BatchedReadCursor;

import annotations.NotNull3;
import annotations.Nullable3;

import java.util.Set;

import common.AttributeScope;
import common.Cache2;

/**
 * Values are grouped under a primary key, with several named entries per key. Every operation
 * except getMessages is told which bucket to use.
 */
public interface AttributeStore extends Cache2 {

    /**
     * Null data records only the timestamp for the key, as a marker without a value.
     */
    void put(
        @NotNull3 final CompoundKey key,
        @Nullable3 final byte[] data,
        final long lastUpdate,
        final int bucketIndex
    );

    @Nullable3
    TimestampedValue get(
        @NotNull3 final CompoundKey compositeKey,
        final int bucketIndex
    );

    @Nullable3
    TimestampedValue getAndRemove(
        @NotNull3 final CompoundKey key,
        long timestamp,
        int bucketIndex
    );

    /**
     * Chooses the bucket from the key itself, so no bucket index is passed.
     */
    @Nullable3
    ValueSet getMessages(
        @NotNull3 final PrimaryKey key
    );

    @NotNull3
    Set<Record> getAllEntries(
        @NotNull3 final PrimaryKey key,
        final int bucketIndex
    );

    @NotNull3
    ImmutableList<IndexedSet> readBatch(
        @NotNull3 final AttributeScope filter,
        final int bucket,
        @NotNull3 final BatchedReadCursor batchedReadCursor
    );

    @NotNull3
    Set<String> removeMatching(
        @NotNull3 final AttributeScope scopeFilter,
        final int bucketIndex
    );

    void putAll(
        @NotNull3 final PrimaryKey primaryKey,
        @NotNull3 final ValueSet values,
        final int bucketIndex
    );

    /**
     * The expiry age is counted back from the current time, in milliseconds.
     */
    @NotNull3
    Set<String> removeExpired(
        final long expirationInMillis,
        final int bucketIndex
    );
}
