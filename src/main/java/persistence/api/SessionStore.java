/*
 * Contract for a bucketed store of AttributeValue entries addressed by client id, topic or key,
 * covering lookups, writes, timestamp queries, filtered scans and snapshot creation. Most methods
 * take a bucket index; find, getTimestamp, getAllKeys and a few others take none. Scans page in
 * two forms: readValueMap and readValueMapWithFlag through a BatchedReadCursor, and readChunk
 * through a last key and batch size that return a BucketChunkResult.
 */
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

import annotations.NotNull;
import annotations.Nullable;

public interface SessionStore extends Cache2 {

    /**
     * findFlagged, findIfFlagged, findWithFlags and find all look up by topic and differ only in
     * their flag arguments and in whether a bucket index is passed; every one may return null.
     */
    @Nullable
    AttributeValue findFlagged(
            @NotNull final String topic,
            final int bucketIndex,
            boolean flag);

    @Nullable
    AttributeValue findFor(
            @NotNull final String clientId,
            final int bucketIndex
    );

    @Nullable
    AttributeValue findIfFlagged(
            @NotNull final String topic,
            boolean flag);

    @Nullable
    AttributeValue findWithFlags(
            @NotNull final String topic,
            boolean flag1,
            boolean flag2);

    @Nullable
    AttributeValue find(
            @NotNull final String topic
    );

    /**
     * getTimestamp may return null, whereas getRequiredTimestamp is declared non-null;
     * getTimestampAt adds a bucket index.
     */
    @Nullable
    Long getTimestamp(
            @NotNull final String clientId
    );

    @Nullable
    Long getTimestampAt(
            @NotNull final String clientId,
            final int bucketIndex);

    void storeValue(
            @NotNull final String clientId,
            @NotNull final AttributeValue value,
            final long timestamp,
            final int bucket
    );

    @NotNull
    AttributeValue createValue(
            @NotNull final String topic,
            @NotNull final String id,
            long nodeId,
            boolean shared,
            int bucketIndex,
            long created);

    @NotNull
    Map<String, Versioned<AttributeValue>> getValueMap(
            @NotNull final AttributeScope filter,
            final int bucketIndex
    );

    @NotNull
    Map<String, Versioned<AttributeValue>> readValueMap(
        @NotNull final AttributeScope filter,
        final int bucketIndex,
        @NotNull final BatchedReadCursor batchedReadCursor
    );

    /**
     * Same parameters as readValueMap plus an expiredFilter flag.
     */
    @NotNull
    Map<String, Versioned<AttributeValue>> readValueMapWithFlag(
        @NotNull final AttributeScope filter,
        final int bucketIndex,
        @NotNull final BatchedReadCursor batchedReadCursor,
        final boolean expiredFilter
    );

    @NotNull
    ImmutableSet<String> listNames(
            @NotNull final AttributeScope filter,
            final int bucketIndex
    );

    void removeValue(
        @NotNull final String key,
        final int bucketIndex
    ) ;

    void storeValueFlagged(
        @NotNull final String key,
        @NotNull final AttributeValue value,
        final long timestamp,
        final int bucketIndex,
        boolean expired
    );

    @NotNull
    ImmutableMap<String, AttributeValue> getValuesByKey(
            @NotNull final String partialKey,
            final int bucketIndex
    );

    /**
     * Takes a bucket count rather than a single index, as filterKeys does, and returns its result
     * as a RetainedState.
     */
    @NotNull
    RetainedState createSnapshot(
        long timestamp,
        @NotNull final ClientScope scope,
        @NotNull final String clientId,
        final int bucketCount
    );

    @NotNull
    Set<String> listKeys(
            @NotNull final ClientScope filter,
            @NotNull final String query,
            int bucketIndex
    );

    int size();

    @NotNull
    Set<TopicSubscription> getBucketSubscriptions(final int bucketIndex);

    void updateTimestamp(
        @NotNull final String key,
        final long timestamp,
        final int bucket
    );

    @NotNull
    Long getRequiredTimestamp(
            @NotNull final String key
    );

    @NotNull
    Set<String> filterKeys(
            @NotNull final Set<String> keys,
            @NotNull final Integer bucketCount
    );

    @NotNull
    Map<String, Boolean> checkKeys(
            @NotNull final Set<String> keys
    );

    @NotNull
    Map<String, SubscriptionStatus.Details> getStatusMap(
            @NotNull final AttributeScope filter,
            final int bucketIndex
    );

    @Nullable
    Versioned<AttributeValue> getValueHolder(
        @NotNull final String key,
        final int bucketIndex
    );

    @NotNull
    Set<String> getAllKeys();

    /**
     * lastKey is nullable; the returned BucketChunkResult carries the finished flag, last key and
     * bucket index for requesting the next chunk.
     */
    @NotNull
    BucketChunkResult<Map<String, AttributeValue>> readChunk(
        @NotNull final AttributeScope filter,
        final int bucket,
        @Nullable final String lastKey,
        final int batchSize
    );
}
