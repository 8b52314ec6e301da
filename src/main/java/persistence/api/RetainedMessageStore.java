/*
 * Contract for storing, reading, expiring and deleting retained subscription sets per topic, with
 * most calls addressed to a bucket index. Batch reads come in two paging forms: readRetainedMap
 * updates a BatchedReadCursor between calls, while readRetainedChunk takes the previous last key
 * and a batch size and returns a BucketChunkResult.
 */
package persistence.api;

import com.google.common.collect.ImmutableSet;

import subscription.Subscription;

import app.row.BatchedReadCursor;
import app.row.BucketChunkResult;

import java.util.Map;
import java.util.Set;

import common.AttributeScope;
import common.Cache2;
import common.Versioned;

import annotations.Immutable;
import annotations.NotNull;
import annotations.Nullable;

public interface RetainedMessageStore extends Cache2 {

    void storeRetained(
            @NotNull final String topic,
            @NotNull final Subscription retainedMessage,
            final long timestamp,
            final int bucket);

    /**
     * One of the two lookups with no bucket argument, the other being getRetainedTimestamp.
     */
    @Immutable
    @NotNull
    ImmutableSet<Subscription> getRetained(@NotNull final String topic);

    void expireRetained(
            @NotNull final String topic,
            final long timestamp,
            final int bucket);

    void storeRetainedTopic(
            @NotNull final String topic,
            @NotNull final String client,
            final long timestamp,
            final int bucket);

    @Nullable
    Long getRetainedTimestamp(
            @NotNull final String client
    );

    @NotNull
    Map<String, Versioned<Set<Subscription>>> readRetainedMap(
        @NotNull final AttributeScope filter,
        final int bucketIndex,
        @NotNull final BatchedReadCursor batchedReadCursor);


    /**
     * lastKey is nullable; the returned BucketChunkResult carries the finished flag, last key and
     * bucket index a caller needs to request the next chunk.
     */
    @NotNull
    BucketChunkResult<Map<String, Set<Subscription>>> readRetainedChunk(
        @NotNull final AttributeScope filter,
        final int bucket,
        @Nullable final String lastKey,
        final int batchSize);
    @NotNull
    Set<String> listRetainedTopics(
        @NotNull final AttributeScope filter,
        final int bucketIndex
    );

    void deleteRetained(
            @NotNull final String topic,
            final int bucket);

    @NotNull
    Set<String> removeExpiredRetained(
            final long expiryHours,
            final int bucket
    );

    void storeRetainedSet(
        @NotNull final String topic,
        @NotNull final Set<Subscription> retainedMessage,
        final long timestamp,
        final int bucketIndex);

    void storeRetainedNames(
        @NotNull final String topic,
        @NotNull final ImmutableSet<String> value,
        final long timestamp,
        final int bucket);
}
