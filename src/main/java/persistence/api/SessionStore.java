package persistence.api;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.client.TopicSubscription;

import app.binding.SubscriptionStatus;

import app.row.BatchedReadCursor;
import app.row.BucketChunkResult;

import clientsession.AttributeValue;

import java.util.Map;
import java.util.Set;

import scope.ClientScope;
import common.AttributeScope;
import common.Cache2;
import common.Versioned;

import annotations.NotNull3;
import annotations.Nullable3;

/**
 * Stores one AttributeValue per string key, spread over buckets. Methods that take a bucket index
 * act on that bucket only.
 */
public interface SessionStore extends Cache2 {

    @Nullable3
    AttributeValue findFlagged(
            @NotNull3 final String topic,
            final int bucketIndex,
            boolean flag);

    @Nullable3
    AttributeValue findFor(
            @NotNull3 final String clientId,
            final int bucketIndex
    );

    @Nullable3
    AttributeValue findIfFlagged(
            @NotNull3 final String topic,
            boolean flag);

    @Nullable3
    AttributeValue findWithFlags(
            @NotNull3 final String topic,
            boolean flag1,
            boolean flag2);

    @Nullable3
    AttributeValue find(
            @NotNull3 final String topic
    );

    /**
     * Returns null when nothing is recorded. getRequiredTimestamp is the variant declared never to
     * return null.
     */
    @Nullable3
    Long getTimestamp(
            @NotNull3 final String clientId
    );

    @Nullable3
    Long getTimestampAt(
            @NotNull3 final String clientId,
            final int bucketIndex);

    void storeValue(
            @NotNull3 final String clientId,
            @NotNull3 final AttributeValue value,
            final long timestamp,
            final int bucket
    );

    @NotNull3
    AttributeValue createValue(
            @NotNull3 final String topic,
            @NotNull3 final String id,
            long nodeId,
            boolean shared,
            int bucketIndex,
            long created);

    @NotNull3
    Map<String, Versioned<AttributeValue>> getValueMap(
            @NotNull3 final AttributeScope filter,
            final int bucketIndex
    );

    /**
     * The BatchedReadCursor is one object reused across calls, so a read can continue where the
     * previous batch stopped.
     */
    @NotNull3
    Map<String, Versioned<AttributeValue>> readValueMap(
        @NotNull3 final AttributeScope filter,
        final int bucketIndex,
        @NotNull3 final BatchedReadCursor batchedReadCursor
    );

    @NotNull3
    Map<String, Versioned<AttributeValue>> readValueMapWithFlag(
        @NotNull3 final AttributeScope filter,
        final int bucketIndex,
        @NotNull3 final BatchedReadCursor batchedReadCursor,
        final boolean expiredFilter
    );

    @NotNull3
    ImmutableSet<String> listNames(
            @NotNull3 final AttributeScope filter,
            final int bucketIndex
    );

    void removeValue(
        @NotNull3 final String key,
        final int bucketIndex
    ) ;

    void storeValueFlagged(
        @NotNull3 final String key,
        @NotNull3 final AttributeValue value,
        final long timestamp,
        final int bucketIndex,
        boolean expired
    );

    @NotNull3
    ImmutableMap<String, AttributeValue> getValuesByKey(
            @NotNull3 final String partialKey,
            final int bucketIndex
    );

    /**
     * Takes a bucket count rather than a single bucket index, unlike most methods here.
     */
    @NotNull3
    RetainedState createSnapshot(
        long timestamp,
        @NotNull3 final ClientScope scope,
        @NotNull3 final String clientId,
        final int bucketCount
    );

    @NotNull3
    Set<String> listKeys(
            @NotNull3 final ClientScope filter,
            @NotNull3 final String query,
            int bucketIndex
    );

    int size();

    @NotNull3
    Set<TopicSubscription> getBucketSubscriptions(final int bucketIndex);

    void updateTimestamp(
        @NotNull3 final String key,
        final long timestamp,
        final int bucket
    );

    @NotNull3
    Long getRequiredTimestamp(
            @NotNull3 final String key
    );

    @NotNull3
    Set<String> filterKeys(
            @NotNull3 final Set<String> keys,
            @NotNull3 final Integer bucketCount
    );

    @NotNull3
    Map<String, Boolean> checkKeys(
            @NotNull3 final Set<String> keys
    );

    @NotNull3
    Map<String, SubscriptionStatus.Details> getStatusMap(
            @NotNull3 final AttributeScope filter,
            final int bucketIndex
    );

    @Nullable3
    Versioned<AttributeValue> getValueHolder(
        @NotNull3 final String key,
        final int bucketIndex
    );

    @NotNull3
    Set<String> getAllKeys();

    /**
     * Pages by key instead of by cursor object. The returned BucketChunkResult carries the
     * finished flag and the last key to pass back in for the next chunk.
     */
    @NotNull3
    BucketChunkResult<Map<String, AttributeValue>> readChunk(
        @NotNull3 final AttributeScope filter,
        final int bucket,
        @Nullable3 final String lastKey,
        final int batchSize
    );
}
