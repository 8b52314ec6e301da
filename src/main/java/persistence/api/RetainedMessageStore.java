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

import annotations.Immutable3;
import annotations.NotNull3;
import annotations.Nullable3;

/**
 * Retained subscriptions per topic. getRetained returns an immutable set, so adding to it throws
 * UnsupportedOperationException.
 */
public interface RetainedMessageStore extends Cache2 {

    void storeRetained(
            @NotNull3 final String topic,
            @NotNull3 final Subscription retainedMessage,
            final long timestamp,
            final int bucket);

    @Immutable3
    @NotNull3
    ImmutableSet<Subscription> getRetained(@NotNull3 final String topic);

    void expireRetained(
            @NotNull3 final String topic,
            final long timestamp,
            final int bucket);

    void storeRetainedTopic(
            @NotNull3 final String topic,
            @NotNull3 final String client,
            final long timestamp,
            final int bucket);

    @Nullable3
    Long getRetainedTimestamp(
            @NotNull3 final String client
    );

    /**
     * Batch read driven by a shared BatchedReadCursor, which is updated in place between calls.
     */
    @NotNull3
    Map<String, Versioned<Set<Subscription>>> readRetainedMap(
        @NotNull3 final AttributeScope filter,
        final int bucketIndex,
        @NotNull3 final BatchedReadCursor batchedReadCursor);


    /**
     * Key-based alternative to readRetainedMap. Feed the returned lastKey back in until the result
     * reports finished.
     */
    @NotNull3
    BucketChunkResult<Map<String, Set<Subscription>>> readRetainedChunk(
        @NotNull3 final AttributeScope filter,
        final int bucket,
        @Nullable3 final String lastKey,
        final int batchSize);
    @NotNull3
    Set<String> listRetainedTopics(
        @NotNull3 final AttributeScope filter,
        final int bucketIndex
    );

    void deleteRetained(
            @NotNull3 final String topic,
            final int bucket);

    @NotNull3
    Set<String> removeExpiredRetained(
            final long expiryHours,
            final int bucket
    );

    void storeRetainedSet(
        @NotNull3 final String topic,
        @NotNull3 final Set<Subscription> retainedMessage,
        final long timestamp,
        final int bucketIndex);

    void storeRetainedNames(
        @NotNull3 final String topic,
        @NotNull3 final ImmutableSet<String> value,
        final long timestamp,
        final int bucket);
}
