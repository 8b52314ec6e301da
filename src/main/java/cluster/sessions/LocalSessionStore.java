/*
 * Serves the SessionStore contract from the sessions that a ClientSessionStoreImpl holds on this
 * node. Lookups, timestamps, writes and removals go straight to that store by client id, and their
 * bucket arguments are ignored. Only clear and createSnapshot use a bucket: they walk every local
 * client id and recompute its bucket with BucketRouter and the bucket count read at construction.
 * The cost of a bucket operation therefore grows with all local sessions, not with the size of
 * that one bucket.
 */
package cluster.sessions;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.SubscriptionStatus;
import app.client.TopicSubscription;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.row.BatchedReadCursor;
import app.row.BucketChunkResult;

import buckets.BucketRouter;

import clientsession.AttributeValue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import common.AttributeScope;
import common.Versioned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import persistence.api.ClientSubscription;
import persistence.api.RetainedState;
import persistence.api.SessionStore;

import scope.ClientScope;

/**
 * The client sessions held on this node, read and written here only (no request to another node
 * and no replication): a view of the sessions of {@link ClientSessionStoreImpl}, keyed by client
 * id. Sessions are not kept per bucket there, so a bucket index only selects the client ids that
 * route to it. Members no caller uses are not supported.
 */
@LazySingleton
public class LocalSessionStore implements SessionStore {

    /**
     * Sole source of session data; this class keeps no sessions or timestamps of its own, so every
     * read reflects the backing store at call time.
     */
    private final @NotNull ClientSessionStoreImpl sessions;
    /**
     * Read once when the singleton is built, so a later config change is not seen; it is passed
     * with each client id to BucketRouter.bucketFor to find the id's bucket.
     */
    private final int bucketCount;

    @Inject
    public LocalSessionStore(final @NotNull ClientSessionStoreImpl sessions, final @NotNull ConfigReader config) {
        this.sessions = sessions;
        this.bucketCount = config.getInt(ConfigDefaults.PERSISTENCE_BUCKET_COUNT);
    }

    @Override
    public @Nullable AttributeValue find(final @NotNull String clientId) {
        return sessions.localValue(clientId);
    }

    /**
     * Same lookup as find: bucketIndex is ignored, so a session comes back even for a bucket its
     * client id does not route to.
     */
    @Override
    public @Nullable AttributeValue findFor(final @NotNull String clientId, final int bucketIndex) {
        return sessions.localValue(clientId);
    }

    @Override
    public @Nullable Long getTimestamp(final @NotNull String clientId) {
        return sessions.localTimestamp(clientId);
    }

    /**
     * Ignores bucketIndex like findFor, so the result equals getTimestamp(clientId).
     */
    @Override
    public @Nullable Long getTimestampAt(final @NotNull String clientId, final int bucketIndex) {
        return sessions.localTimestamp(clientId);
    }

    @Override
    public void storeValue(final @NotNull String clientId, final @NotNull AttributeValue value, final long timestamp, final int bucket) {
        // The bucket is not passed on, so a later clear(bucket) removes this session only if the
        // client id itself routes to that bucket.
        sessions.replicateSession(clientId, value, timestamp, null);
    }

    /**
     * Stores the session like {@link #storeValue}; the flag is read by no caller and is not kept.
     */
    @Override
    public void storeValueFlagged(final @NotNull String key, final @NotNull AttributeValue value, final long timestamp,
                                  final int bucketIndex, final boolean expired) {
        sessions.replicateSession(key, value, timestamp, null);
    }

    /**
     * Removes the session whatever bucketIndex is given, even one the key does not route to.
     */
    @Override
    public void removeValue(final @NotNull String key, final int bucketIndex) {
        sessions.removeSession(key);
    }

    @Override
    public void clear(final int bucketIndex) {
        // Each id's bucket is recomputed here; for example, with a bucket count of 64, an id that
        // routes to 5 is removed by clear(5) and kept by clear(6).
        for (final String clientId : sessions.localClientIds()) {
            if (BucketRouter.bucketFor(clientId, bucketCount) == bucketIndex) {
                sessions.removeSession(clientId);
            }
        }
    }

    /**
     * Counts local sessions across all buckets, not per bucket.
     */
    @Override
    public int size() {
        return sessions.localClientIds().size();
    }

    /**
     * ImmutableSet.copyOf makes a copy, so the caller's set does not change with later stores or
     * removals; Guava throws NullPointerException if the id collection holds a null.
     */
    @Override
    public @NotNull Set<String> getAllKeys() {
        return ImmutableSet.copyOf(sessions.localClientIds());
    }

    /**
     * Every requested key gets an entry, true only when a local value is found; an empty key set
     * gives an empty map.
     */
    @Override
    public @NotNull Map<String, Boolean> checkKeys(final @NotNull Set<String> keys) {
        final Map<String, Boolean> result = new HashMap<>();
        for (final String key : keys) {
            result.put(key, sessions.localValue(key) != null);
        }
        return result;
    }

    /**
     * The sessions of the bucket that the local node owns in the scope, to be sent to their replicas again, and of
     * those the ones connected to another node, as client id and node id, to be checked with that node. No client id
     * comes back for its clock to be dropped: a session's clock goes with the session. The time is not read.
     */
    @Override
    public @NotNull RetainedState createSnapshot(final long timestamp, final @NotNull ClientScope scope, final @NotNull String localNodeId,
                                                  final int bucket) {
        // Filled only for sessions that pass all four checks below; the inner check then picks the
        // connected ones from these.
        final Map<String, Versioned<AttributeValue>> owned = new HashMap<>();
        final List<ClientSubscription> connected = new ArrayList<>();
        for (final String clientId : sessions.localClientIds()) {
            final AttributeValue value = sessions.localValue(clientId);
            // The value and the timestamp are read in two separate calls, so a session removed in
            // between leaves a null and is skipped by the check below rather than snapshotted
            // half.
            final Long stored = sessions.localTimestamp(clientId);
            // The null checks come first so that a missing session is skipped before its bucket or
            // owner is looked up.
            if (value != null && stored != null && BucketRouter.bucketFor(clientId, bucketCount) == bucket
                    && localNodeId.equals(scope.getOwner(clientId))) {
                // The stored timestamp fills both version fields of Versioned.
                owned.put(clientId, new Versioned<>(value, stored, stored));
                // Example: with local node "A", an owned, connected session on node "B" lands in
                // owned and in connected as (id, "B"); the same session connected on "A" lands in
                // owned only.
                if (value.isConnected() && !localNodeId.equals(value.getNodeId())) {
                    connected.add(new ClientSubscription(clientId, value.getNodeId()));
                }
            }
        }
        // The empty set is the list of client ids whose clocks are to be dropped.
        return new RetainedState(Set.of(), owned, connected);
    }

    /* not used by any caller */

    @Override
    public @Nullable AttributeValue findFlagged(final @NotNull String topic, final int bucketIndex, final boolean flag) {
        // A caller gets an UnsupportedOperationException named after the method rather than a null
        // or empty result that could read as "no session"; the same holds for every method below.
        throw new UnsupportedOperationException("findFlagged");
    }

    @Override
    public @Nullable AttributeValue findIfFlagged(final @NotNull String topic, final boolean flag) {
        throw new UnsupportedOperationException("findIfFlagged");
    }

    @Override
    public @Nullable AttributeValue findWithFlags(final @NotNull String topic, final boolean flag1, final boolean flag2) {
        throw new UnsupportedOperationException("findWithFlags");
    }

    @Override
    public @NotNull AttributeValue createValue(final @NotNull String topic, final @NotNull String id, final long nodeId,
                                                final boolean shared, final int bucketIndex, final long created) {
        throw new UnsupportedOperationException("createValue");
    }

    @Override
    public @NotNull Map<String, Versioned<AttributeValue>> getValueMap(final @NotNull AttributeScope filter, final int bucketIndex) {
        throw new UnsupportedOperationException("getValueMap");
    }

    @Override
    public @NotNull Map<String, Versioned<AttributeValue>> readValueMap(final @NotNull AttributeScope filter, final int bucketIndex,
                                                                         final @NotNull BatchedReadCursor batchedReadCursor) {
        throw new UnsupportedOperationException("readValueMap");
    }

    @Override
    public @NotNull Map<String, Versioned<AttributeValue>> readValueMapWithFlag(final @NotNull AttributeScope filter, final int bucketIndex,
                                                                                 final @NotNull BatchedReadCursor batchedReadCursor,
                                                                                 final boolean expiredFilter) {
        throw new UnsupportedOperationException("readValueMapWithFlag");
    }

    @Override
    public @NotNull ImmutableSet<String> listNames(final @NotNull AttributeScope filter, final int bucketIndex) {
        throw new UnsupportedOperationException("listNames");
    }

    @Override
    public @NotNull ImmutableMap<String, AttributeValue> getValuesByKey(final @NotNull String partialKey, final int bucketIndex) {
        throw new UnsupportedOperationException("getValuesByKey");
    }

    @Override
    public @NotNull Set<String> listKeys(final @NotNull ClientScope filter, final @NotNull String query, final int bucketIndex) {
        throw new UnsupportedOperationException("listKeys");
    }

    @Override
    public @NotNull Set<TopicSubscription> getBucketSubscriptions(final int bucketIndex) {
        throw new UnsupportedOperationException("getBucketSubscriptions");
    }

    @Override
    public void updateTimestamp(final @NotNull String key, final long timestamp, final int bucket) {
        throw new UnsupportedOperationException("updateTimestamp");
    }

    @Override
    public @NotNull Long getRequiredTimestamp(final @NotNull String key) {
        throw new UnsupportedOperationException("getRequiredTimestamp");
    }

    @Override
    public @NotNull Set<String> filterKeys(final @NotNull Set<String> keys, final @NotNull Integer bucketCount) {
        throw new UnsupportedOperationException("filterKeys");
    }

    @Override
    public @NotNull Map<String, SubscriptionStatus.Details> getStatusMap(final @NotNull AttributeScope filter, final int bucketIndex) {
        throw new UnsupportedOperationException("getStatusMap");
    }

    @Override
    public @Nullable Versioned<AttributeValue> getValueHolder(final @NotNull String key, final int bucketIndex) {
        throw new UnsupportedOperationException("getValueHolder");
    }

    @Override
    public @NotNull BucketChunkResult<Map<String, AttributeValue>> readChunk(final @NotNull AttributeScope filter, final int bucket,
                                                                              final @Nullable String lastKey, final int batchSize) {
        throw new UnsupportedOperationException("readChunk");
    }
}
