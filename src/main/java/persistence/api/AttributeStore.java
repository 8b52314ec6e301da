/*
 * Contract for a bucketed attribute store keyed by compound keys, with single-value reads and
 * writes, whole-key reads, filtered batch reads through a BatchedReadCursor, and bulk removal;
 * ExodusAttributeStore implements it.
 */
package persistence.api;

import com.google.common.collect.ImmutableList;

import app.keyindex.CompoundKey;
import app.keyindex.IndexedSet;
import app.keyindex.PrimaryKey;
import app.keyindex.Record;
import app.keyindex.TimestampedValue;
import app.keyindex.ValueSet;
import app.row.BatchedReadCursor;

import annotations.NotNull;
import annotations.Nullable;

import java.util.Set;

import common.AttributeScope;
import common.Cache2;

public interface AttributeStore extends Cache2 {

    void put(
        @NotNull final CompoundKey key,
        @Nullable final byte[] data,
        final long lastUpdate,
        final int bucketIndex
    );

    @Nullable
    TimestampedValue get(
        @NotNull final CompoundKey compositeKey,
        final int bucketIndex
    );

    @Nullable
    TimestampedValue getAndRemove(
        @NotNull final CompoundKey key,
        long timestamp,
        int bucketIndex
    );

    /**
     * Takes no bucket index, unlike the other single-key methods; the implementation derives the
     * bucket from the key and may return null.
     */
    @Nullable
    ValueSet getMessages(
        @NotNull final PrimaryKey key
    );

    @NotNull
    Set<Record> getAllEntries(
        @NotNull final PrimaryKey key,
        final int bucketIndex
    );

    /**
     * The cursor argument is both input and output: its state and last key are updated for the
     * next call.
     */
    @NotNull
    ImmutableList<IndexedSet> readBatch(
        @NotNull final AttributeScope filter,
        final int bucket,
        @NotNull final BatchedReadCursor batchedReadCursor
    );

    @NotNull
    Set<String> removeMatching(
        @NotNull final AttributeScope scopeFilter,
        final int bucketIndex
    );

    void putAll(
        @NotNull final PrimaryKey primaryKey,
        @NotNull final ValueSet values,
        final int bucketIndex
    );

    @NotNull
    Set<String> removeExpired(
        final long expirationInMillis,
        final int bucketIndex
    );
}
