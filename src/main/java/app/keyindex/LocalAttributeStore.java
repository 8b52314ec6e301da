package app.keyindex;

import app.holder.AttributeDeleteRequest;
import app.holder.AttributeReplicateDeleteRequest;
import app.holder.AttributeReplicateStoreRequest;
import app.holder.AttributeReplicationRequest;
import app.holder.AttributeRetrieveAttributeRequest;
import app.holder.AttributeRetrieveRequest;
import app.holder.AttributeStoreIfNewerRequest;
import app.holder.AttributeStoreRequest;
import app.holder.ReadResult;
import app.rpc.requests.AttributeLookupRequest;
import app.rpc.requests.ByteArrayLookupRequest;
import app.rpc.requests.ByteArrayRequest;
import app.rpc.requests.PairVoidRequest;
import app.rpc.requests.QuadKeyVoidRequest;
import app.rpc.requests.TripleKeyVoidRequest;
import app.kind.BucketedCache;
import app.binding2.SharedExecutor;
import app.config.ConfigReader;

import futures.FutureUtils;

import clock.VectorClock;
import vectorclock.VectorClockComparator;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import buckets.BucketRouter;

import qualifiers.Qualifier;

import scope.ClientScope;

import channel.Channel2;

import request.RequestFuture;

import common.AttributeScope;
import storage.BaseAttributeStore;
import buckets.BucketCoordinator;
import buckets.BucketExecutor;
import buckets.KeyClockMap;
import storage.Serializer2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import annotations.Nullable;

/**
 * Attribute store backed by the local bucketed persistence.
 *
 */
@LazySingleton
public class LocalAttributeStore extends BaseAttributeStore implements AttributeStore {

    private static final Logger logger = LoggerFactory.getLogger(LocalAttributeStore.class);


    private final persistence.api.AttributeStore store;
    private final BucketExecutor keyIndex;
    private final VectorClockComparator clockComparator;
    private final KeyClockMap<String> keyClocks;
    private final NodeIdentity nodeIdProvider;
    final ListeningExecutorService executor;

    private final int bucketCount;


    @Inject
    LocalAttributeStore(final persistence.api.AttributeStore store,
                        final BucketCoordinator bucketCoordinator,
                        final @Qualifier ClientScope clientScope,
                        final Channel2 channel,
                        final VectorClockComparator clockComparator,
                        final Serializer2 serializer,
                        final NodeIdentity nodeIdProvider,
                        final ClusterConfigProvider clusterConfigProvider,
                        final ConfigReader configReader,
                        final @SharedExecutor ListeningExecutorService executor) {
        super(clientScope, channel, clusterConfigProvider.getReplicationConfig().getReplicaCount());

        this.store = store;
        this.keyIndex = bucketCoordinator.getExecutor();
        this.clockComparator = clockComparator;
        // Vector clocks are kept per primary key string, apart from the values held in store.
        this.keyClocks = new KeyClockMap<>(serializer);
        this.nodeIdProvider = nodeIdProvider;
        this.executor = executor;

        // indexKeys compares BucketRouter.bucketOf with the executor's bucket ids, so this must be
        // the count the executor routes keys by.
        bucketCount = configReader.getInt("persistence.bucket.count");
    }

    /**
     * Clears all store entries.
     *
     * @return a listenable future indicating the success state of the operation
     */
    @Override
    public ListenableFuture<Void> clearAll() {
        return super.clearBuckets(store, keyIndex);
    }

    /**
     * Removes the entries of the given bucket expired before the timestamp and
     * touches the given keys on the vector clocks of that bucket.
     *
     * @param timestamp the timestamp to compare entries against
     * @param index     the keys to touch on the vector clocks
     * @param bucket    the bucket to run on
     *
     * @return a future indicating the success state of the operation
     */
    @Override
    public ListenableFuture<Void> indexKeys(final long timestamp, final ImmutableList<String> index, int bucket) {
        // Runs on one bucket only; expiry and clock touching for other buckets need their own
        // calls.
        return keyIndex.executeOnBucket(bucket, new BucketCoordinator.BucketTask<Void>() {
            @Override
            public Void doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                // Expired keys lose their clocks first, so the loop below never touches a clock of
                // a removed key.
                for (final String key : store.removeExpired(timestamp, bucketId)) {
                    keyClocks.remove(key);
                }

                // keyClocks holds keys of every bucket, so each key is routed again to keep only
                // this bucket's; cost grows with all clocks on the node.
                for (final String mappedKey : keyClocks.keys()) {
                    if (BucketRouter.bucketOf(mappedKey, bucketCount) == bucketId) {
                        for (String key : index) {
                            keyClocks.get(mappedKey).touch(key);
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Writes the given attribute value on the node owning the key.
     *
     * @param key the attribute key to write
     * @param value the serialized attribute value
     *
     * @return a future indicating the success state of the operation
     */
    @Override
    public ListenableFuture<Void> writeAttributeLocal(final CompoundKey key, final byte[] value) {
        try {

            // The owner is chosen from the primary key string alone, so all attribute names of one
            // primary key go to the same node.
            final String owningNode = getOwnerNode(key.getPrimaryKey().getKey());

            // Execute locally if this node owns the key.
            if (nodeIdProvider.getNodeId().equals(owningNode)) {
                // The local path writes with Bound.CURRENT_TIME and drops the Payload, leaving the
                // caller only success or failure.
                return FutureUtils.toVoid(writeAttributeWithStatus(key, value, Bound.CURRENT_TIME));
            }

            return rpcClient
                    .send(new AttributeStoreRequest(key, value), owningNode, Void.class)
                    .execute(new PairVoidRequest(this));

        } catch (final Exception ex) {
            // Routing and sending errors become a failed future, so callers see failures only
            // through the returned future.
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Sends a store-if-newer request for the given attribute value to the node owning the key.
     *
     * @param key       the name of the attribute to check/set
     * @param value     the attribute value to set
     * @param version   the attribute version value
     * @param hasBeenShared flag passed on with the request
     *
     * @return a listenable future indicating the success state of the operation,
     * the response payload indicates current value, and whether the update was successful.
     */
    @Override
    public ListenableFuture<Payload> writeAttributeWithClock(final CompoundKey key, final byte[] value, final long version, final boolean hasBeenShared) {
        try {
            final String owningNode = getOwnerNode(key.getPrimaryKey().getKey());

            // Always goes through RPC, even when this node owns the key.
            return rpcClient
                    .send(new AttributeStoreIfNewerRequest(key, value, version, hasBeenShared), owningNode, Payload.class)
                    .execute(new app.rpc.requests.AttributeStoreIfNewerRequest(this));

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Stores the given attribute value if no value exists yet or the timestamp of the
     * existing value is within the given bound.
     *
     * @param key       the name of the attribute to check/set
     * @param value     the attribute value to set
     * @param bound   the timestamp bound
     *
     * @return the previous value if it was replaced, together with a 'success' flag indicating
     * whether the specified update was successful
     */
    @Override
    public ListenableFuture<Payload> writeAttributeWithStatus(final CompoundKey key, final byte[] value, final Bound bound) {

        try {
            // The bound's limit is both the stored timestamp and the version sent to the replicas.
            final long timestamp = bound.getLimit();
            final SettableFuture<Payload> future = SettableFuture.create();
            // The outcome is set inside the bucket task and read in the callback, so it is carried
            // across threads in an AtomicReference.
            final AtomicReference<Payload> result = new AtomicReference<>();

            final String bucketKey = key.getPrimaryKey().getKey();

            final ListenableFuture<VectorClock> chainChange = keyIndex.executeOnKey(bucketKey, new BucketCoordinator.BucketTask<VectorClock>() {
                @Override
                public VectorClock doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    // Three outcomes: no old value stores and reports success with no previous
                    // value; an old timestamp within the bound is replaced and returned; otherwise
                    // nothing is written and success is false.
                    final TimestampedValue oldValue = store.get(key, bucketId);
                    if (oldValue == null) {
                        store.put(key, value, timestamp, bucketId);

                        result.set(new Payload(null, true));
                        // A clock is returned only after a write; the callback replicates only
                        // when the clock is non-null.
                        return keyClocks.incrementAndGet(bucketKey, nodeIdProvider.getNodeId());
                    }

                    else if (bound.isWithin(oldValue.getTimestamp())) {
                        store.put(key, value, timestamp, bucketId);

                        result.set(new Payload(oldValue.getValue(), true));
                        return keyClocks.incrementAndGet(bucketKey, nodeIdProvider.getNodeId());
                    }

                    result.set(new Payload(null, false));
                    // Null tells the callback there is nothing to replicate.
                    return null;
                }
            });

            FutureUtils.addCallback(chainChange, new FutureCallback<VectorClock>() {
                @Override
                public void onSuccess(VectorClock clockVal) {
                    // The caller's future completes with the local outcome before replication
                    // starts, so it never waits for the replicas.
                    future.set(result.get());

                    if (clockVal != null) {
                        FutureUtils.chain(putAttributeVersion(key, value, timestamp, clockVal));
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    future.setException(throwable);
                }
            });

            return future;
        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Stores a serialized attribute for the given primary and attribute name tuple on the replicas.
     *
     * @param key   the attribute key to store
     * @param value the serialized attribute value
     * @param version the clock version
     * @param clockVal the vector clock
     */
    @Override
    public ListenableFuture<Void> putAttributeVersion(@NotNull final CompoundKey key, @NotNull final byte[] value, long version, @NotNull VectorClock clockVal) {
        try {
            // One request is built per replica that sendToReplicas returns; the value, version and
            // clock are sent unchanged.
            final ImmutableList<RequestFuture<Void, AttributeReplicateStoreRequest>> requests =
                    sendToReplicas(new AttributeReplicateStoreRequest(key, value, version, clockVal));

            final ImmutableList.Builder<ListenableFuture<Void>> listBuilder = ImmutableList.builder();
            for (final RequestFuture<Void, AttributeReplicateStoreRequest> aRequest : requests) {
                listBuilder.add(aRequest.execute(new QuadKeyVoidRequest(this)));
            }

            // The per-replica futures are folded into one Void future.
            return FutureUtils.toVoid(listBuilder.build());
        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Stores a remotely serialized attribute for the given primary and attribute name tuple.
     *
     * @param key        the attribute key to store
     * @param value      the serialized attribute value
     * @param timestamp  the attribute version
     * @param clockVal   the remote vector clock
     */
    @Override
    public ListenableFuture<Void> mergeAttribute(final CompoundKey key, final byte[] value, final long timestamp, final VectorClock clockVal) {

        try {
            final String bucketKey = key.getPrimaryKey().getKey();

            return keyIndex.executeOnKey(bucketKey, new BucketCoordinator.BucketTask<Void>() {
                @Override
                public Void doTask(final int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    // The clock is read, compared and written back in one bucket task, so value
                    // and clock change together for the key.
                    final VectorClock oldClock = keyClocks.get(bucketKey);

                    // If the remote vector clock is a compatible ancestor, then it is
                    // of no further effect, so ignore the update.
                    if (!clockComparator.dominates(clockVal, oldClock) && !clockVal.equals(oldClock)) {

                        // Update local clock/value with vector clock if dominating.
                        if (clockComparator.dominates(oldClock, clockVal)) {
                            store.put(key, value, timestamp, bucketId);
                            keyClocks.put(bucketKey, clockVal);
                        }

                        else {
                            // Neither clock dominates: the update is settled by timestamps, and
                            // the two clocks are merged.
                            logger.trace("Conflict on attribute store for primary key {}. " +
                                            "Local vector clock={}, request vector clock={}.",
                                    key.getPrimaryKey(), oldClock, clockVal);

                            // Writes only when the key has no attribute name and every record of
                            // the primary key is older than timestamp; no records at all also
                            // counts.
                            if (purgeOlderAttributes(key, timestamp, bucketId)) {
                                store.put(key, value, timestamp, bucketId);
                            }

                            // fresh holds isStaleKey: true when the primary key has no name-less
                            // value, or one older than timestamp.
                            final boolean fresh = isStaleKey(key.getPrimaryKey(), timestamp, bucketId);
                            if (fresh) {

                                final TimestampedValue oldValue = store.get(key, bucketId);
                                // Only a missing or strictly older stored value is overwritten; on
                                // equal timestamps the local value stays.
                                if (oldValue == null || oldValue.getTimestamp() < timestamp) {
                                    store.put(key, value, timestamp, bucketId);
                                }
                            }

                            // The local clock takes in the remote entries and then this node's
                            // entry is incremented, so the result is a version after both.
                            oldClock.merge(clockVal);
                            keyClocks.put(bucketKey, oldClock);
                            keyClocks.increment(bucketKey, nodeIdProvider.getNodeId());
                        }
                    }

                    return null;
                }
            });

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Attempts to fetch the given attribute value from the target shard.
     *
     * @param key the key name of the attribute to search for
     *
     * @return a future indicating the success state of the operation,
     * and holding the value if successful
     */
    @Override
    public ListenableFuture<byte[]> readAttribute(final CompoundKey key) {

        try {
            final String nodeId = getOwnerNode(key.getPrimaryKey().getKey());

            // When this node owns the key, the store is read directly with no RPC.
            if (nodeIdProvider.getNodeId().equals(nodeId))
                return this.readAttributeValue(key);

            return rpcClient
                    .send(new AttributeRetrieveRequest(key), nodeId, byte[].class)
                    .execute(new ByteArrayLookupRequest(this));

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }


    /**
     * Fetches the persisted attribute for the given primary and attribute name tuple.
     *
     * @param key the key to read the attribute for
     *
     * @return the serialized attribute value
     */
    @Override
    public ListenableFuture<byte[]> readAttributeValue(final CompoundKey key) {
        try {

            return keyIndex.executeOnKey(key.getPrimaryKey().getKey(), new BucketCoordinator.BucketTask<byte[]>() {
                @Override
                public byte[] doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {
                    final TimestampedValue timestamped = store.get(key, bucketId);
                    // Null both when no entry exists and when the stored value is null; callers
                    // cannot tell the two apart.
                    return timestamped == null ? null : timestamped.getValue();
                }
            });

        } catch(final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Attempts to fetch all values for the given primary key from the node owning it.
     *
     * @param key the primary key to search for
     *
     * @return a future indicating the success state of the operation,
     * and holding the values if successful
     */
    @Override
    public ListenableFuture<ValueSet> readValuesForKey(final PrimaryKey key) {
        try {
            final String nodeId = getOwnerNode(key.getKey());

            // Local owner reads directly; otherwise the owner is asked for the set over RPC.
            if (nodeIdProvider.getNodeId().equals(nodeId))
                return this.readAllValues(key);

            return rpcClient
                    .send(new AttributeRetrieveAttributeRequest(key), nodeId, ValueSet.class)
                    .execute(new AttributeLookupRequest(this));

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Attempts to fetch all values for the attribute key.
     *
     * @param key   the primary attribute key
     *
     * @return the list of matching values
     */
    @Override
    public ListenableFuture<ValueSet> readAllValues(@NotNull final PrimaryKey key) {
        // No try block here, so an exception thrown by executeOnKey reaches the caller directly,
        // not as a failed future.
        return keyIndex.executeOnKey(key.getKey(), new BucketCoordinator.BucketTask<ValueSet>() {
            @Override
            public ValueSet doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {
                return store.getMessages(key);
            }
        });
    }

    /**
     * Removes the given attribute on the node owning the key.
     *
     * @param key the attribute key to remove
     *
     * @return a future holding the removed value, or null if not found
     */
    @Override
    public ListenableFuture<byte[]> readAttributeRemote(final CompoundKey key) {
        try {
            final String nodeId = getOwnerNode(key.getPrimaryKey().getKey());

            // A local owner removes through fetchAttributeValue; a remote owner gets an
            // AttributeDeleteRequest.
            if (nodeIdProvider.getNodeId().equals(nodeId))
                return this.fetchAttributeValue(key);

            return rpcClient
                    .send(new AttributeDeleteRequest(key), nodeId, byte[].class)
                    .execute(new ByteArrayRequest(this));

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Locates the given and removes the corresponding key/value entry.
     *
     * @param key the attribute key to search for
     *
     * @return the serialized attribute value or null if not found
     */
    @Override
    public ListenableFuture<byte[]> fetchAttributeValue(final CompoundKey key) {
        try {
            // One timestamp, taken before the task, is both the local removal time and the version
            // sent to the replicas.
            final long timestamp = System.currentTimeMillis();
            final SettableFuture<byte[]> result = SettableFuture.create();

            final String bucketKey = key.getPrimaryKey().getKey();

            final ListenableFuture<VectorClock> localAction = keyIndex.executeOnKey(bucketKey, new BucketCoordinator.BucketTask<VectorClock>() {
                @Override
                public VectorClock doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    // The value is removed and read in one step, so the returned value is the one
                    // that was deleted.
                    final TimestampedValue oldValue = store.getAndRemove(key, timestamp, bucketId);
                    result.set(oldValue == null ? null : oldValue.getValue());

                    // A clock is created even when nothing was removed, so a delete is still sent
                    // to the replicas for a missing key.
                    return keyClocks.incrementAndGet(bucketKey, nodeIdProvider.getNodeId());
                }
            });

            final SettableFuture<byte[]> chainFuture = SettableFuture.create();
            FutureUtils.addCallback(localAction, new FutureCallback<VectorClock>() {
                @Override
                public void onSuccess(VectorClock clockVal) {
                    // result was set inside the bucket task, so this future completes without
                    // waiting.
                    chainFuture.setFuture(result);
                    // Replica deletion starts after the caller's future is set, and the caller
                    // does not wait for it.
                    FutureUtils.chain(deleteAttributeVersion(key, timestamp, clockVal));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    chainFuture.setException(throwable);
                }
            });

            return chainFuture;

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Deletes a given key and clock version on the replicas.
     *
     * @param key     the name of the key to delete
     * @param version the clock version
     * @param clockVal the vector clock
     */
    @Override
    public ListenableFuture<Void> deleteAttributeVersion(@NotNull final CompoundKey key, final long version, @NotNull final VectorClock clockVal) {
        try {

            // One delete request per replica, carrying the version and clock of the local removal.
            final ImmutableList<RequestFuture<Void, AttributeReplicateDeleteRequest>> requests =
                    sendToReplicas(new AttributeReplicateDeleteRequest(key, version, clockVal));

            final ImmutableList.Builder<ListenableFuture<Void>> listBuilder = ImmutableList.builder();
            for (final RequestFuture<Void, AttributeReplicateDeleteRequest> aRequest : requests) {
                listBuilder.add(aRequest.execute(new TripleKeyVoidRequest(this)));
            }

            return FutureUtils.toVoid(listBuilder.build());
        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    /**
     * Compares the given vector clock against the local clock for the given key.
     *
     * If the local vector clock is a compatible ancestor of the remote clock, then
     * the local key/value is deleted.
     *
     * @param key the key for the attribute
     * @param timestamp the attribute version
     * @param clockVal the remote vector clock
     */
    @Override
    public ListenableFuture<Void> mergeAttributeDeletion(@NotNull final CompoundKey key, final long timestamp, @NotNull final VectorClock clockVal) {
        try {

            final String bucketKey = key.getPrimaryKey().getKey();

            return keyIndex.executeOnKey(bucketKey, new BucketCoordinator.BucketTask<Void>() {
                @Override
                public Void doTask(final int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    // Same decision rules as mergeAttribute, with removal in place of a write.
                    final VectorClock oldClock = keyClocks.get(bucketKey);

                    // If the remote vector clock is a compatible ancestor, then it is
                    // of no further effect, so ignore the update.
                    if (!clockComparator.dominates(clockVal, oldClock) && !clockVal.equals(oldClock)) {

                        // Update local clock/value with vector clock if dominating.
                        if (clockComparator.dominates(oldClock, clockVal)) {
                            store.getAndRemove(key, timestamp, bucketId);
                            keyClocks.put(bucketKey, clockVal);
                        }

                        else {
                            logger.trace("Conflict on attribute delete for primary key {}. " +
                                            "Local vector clock={}, request vector clock={}.",
                                    key.getPrimaryKey(), oldClock, clockVal);

                            // Removes only for a name-less key whose records were all older than
                            // timestamp, or which had none.
                            if (purgeOlderAttributes(key, timestamp, bucketId)) {
                                store.getAndRemove(key, timestamp, bucketId);
                            }

                            final boolean fresh = isStaleKey(key.getPrimaryKey(), timestamp, bucketId);
                            if (fresh) {

                                final TimestampedValue oldValue = store.get(key, bucketId);
                                // A missing or strictly older stored value is removed; an equal or
                                // newer one stays.
                                if (oldValue == null || oldValue.getTimestamp() < timestamp) {
                                    store.getAndRemove(key, timestamp, bucketId);
                                }
                            }

                            // Merging and incrementing the local entry marks the result as later
                            // than both clocks.
                            oldClock.merge(clockVal);
                            keyClocks.put(bucketKey, oldClock);
                            keyClocks.increment(bucketKey, nodeIdProvider.getNodeId());
                        }
                    }

                    return null;
                }
            });

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }


    /**
     * For a key without attribute name, removes all attributes of its primary key older
     * than the timestamp.
     *
     * @return true if every attribute of the primary key was removed, false otherwise
     * or if the key has an attribute name
     */
    private boolean purgeOlderAttributes(@NotNull final CompoundKey key, final long timestamp, final int bucketId) {
        // Only a name-less key purges; a key with an attribute name always returns false.
        if (key.getSecondaryKey() == null) {
            final PrimaryKey primaryKey = key.getPrimaryKey();
            final Set<Record> records = store.getAllEntries(primaryKey, bucketId);
            int removed = 0;
            for (final Record record : records) {
                // Records with a version equal to or above timestamp survive.
                if (record.getVersion() < timestamp) {
                    store.getAndRemove(new CompoundKey(primaryKey, record.getName()), timestamp, bucketId);
                    removed++;
                }
            }
            // An empty record set gives 0 == 0 and returns true, so callers write or remove when
            // the primary key has no records.
            return removed == records.size();
        }
        return false;
    }

    /**
     * @return true if the primary key has no stored value or one older than the timestamp
     */
    private boolean isStaleKey(@NotNull final PrimaryKey key, final long timestamp, final int bucketId) {
        // Only the name-less entry of the primary key is checked; named attributes are ignored.
        final TimestampedValue value = store.get(new CompoundKey(key, null), bucketId);
        return value == null || value.getTimestamp() < timestamp;
    }

    /**
     * @return an identifier for the store type
     */
    @Override
    @NotNull
    protected String getTypeName() {
        return "attribute";
    }

    /**
     * @return the number of keys with a vector clock on this node.
     */
    public int countAttributes() {
        // Counts vector clocks, not stored values; keys with no clock are not counted.
        return keyClocks.keys().size();
    }

    @Override
    public ListenableFuture<BucketedCache<ReadResult>> readEntries(final AttributeScope scope,
                                                   @NotNull final BucketedCache<ReadResult> beforeResult){

        try {
            // One timestamp is shared by every replication request built by this read.
            final long timestamp = System.currentTimeMillis();

            final List<ListenableFuture<ImmutableList<AttributeReplicationRequest>>> attributeBucketFutures =
                    keyIndex.executeOnAllBuckets(new BucketCoordinator.BucketTask<ImmutableList<AttributeReplicationRequest>>() {
                        @Override
                        public ImmutableList<AttributeReplicationRequest> doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                            final ImmutableList.Builder<AttributeReplicationRequest> replicationList = ImmutableList.builder();
                            // Each task reads every bucket in allBuckets, not only bucketId, with
                            // that bucket's part of beforeResult.
                            for (final Integer currentIdx : allBuckets) {
                                final List<IndexedSet> records = store.readBatch(
                                        scope, currentIdx, beforeResult.getBucket(currentIdx));

                                for (final IndexedSet entry : records) {
                                    VectorClock clockVal = keyClocks.find(entry.getIndex().getKey());
                                    // A clock without entries gets this node's entry and is
                                    // stored, so replication requests never carry an empty clock.
                                    if (clockVal.getEntries().isEmpty()) {
                                        clockVal.increment(nodeIdProvider.getNodeId());
                                        keyClocks.put(entry.getIndex().getKey(), clockVal);
                                    }
                                    replicationList.add(new AttributeReplicationRequest(entry, timestamp, clockVal));
                                }
                            }

                            return replicationList.build();
                        }
                    });

            final ImmutableList.Builder<ListenableFuture<ImmutableList<AttributeReplicationRequest>>> copiesBuilder = ImmutableList.builder();
            for (final ListenableFuture<ImmutableList<AttributeReplicationRequest>> bucketFuture : attributeBucketFutures) {
                // Each bucket's list is copied on the shared executor, off the thread that
                // finished the bucket task.
                copiesBuilder.add(Futures.transformAsync(bucketFuture, new ListCopyAsyncFunction(this), executor));
            }

            final ListenableFuture<List<ImmutableList<AttributeReplicationRequest>>> copiesFuture =
                    Futures.allAsList(copiesBuilder.build());

            final SettableFuture<BucketedCache<ReadResult>> settableFuture = SettableFuture.create();
            Futures.addCallback(copiesFuture, new FutureCallback<List<ImmutableList<AttributeReplicationRequest>>>() {
                @Override
                public void onSuccess(@Nullable List<ImmutableList<AttributeReplicationRequest>> lists) {
                    try {
                        final ImmutableList.Builder<AttributeReplicationRequest> finalBuilder = ImmutableList.builder();
                        for (final ImmutableList<AttributeReplicationRequest> aList : lists)
                            finalBuilder.addAll(aList);

                        // beforeResult is filled in place and the same instance is returned.
                        beforeResult.setValue(new ReadResult(finalBuilder.build()));

                        settableFuture.set(beforeResult);
                    } catch(final Exception ex) {
                        // Errors while combining fail the returned future and are not lost inside
                        // the callback.
                        settableFuture.setException(ex);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    settableFuture.setException(throwable);
                }
            }, executor);

            return settableFuture;

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ListenableFuture<Void> deleteAllAttributes(@NotNull final AttributeScope scope) {

        try {
            // One task per bucket set; the returned future folds all of them.
            return FutureUtils.toVoid(ImmutableList.copyOf(keyIndex.executeOnAllBuckets(new BucketCoordinator.BucketTask<Void>() {
                @Override
                public Void doTask(int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    for (final Integer currentIdx : allBuckets) {
                        // Each removed key loses its clock, so no clock outlives its entries.
                        for (final String key : store.removeMatching(scope, currentIdx))
                            keyClocks.remove(key);
                    }

                    return null;
                }
            })));

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ListenableFuture<Void> writeEntry(@NotNull final IndexedSet entry, final long timestamp, @NotNull final VectorClock clockVal) {

        try {
            final PrimaryKey key = entry.getIndex();
            final String bucketKey = key.getKey();

            return keyIndex.executeOnKey(bucketKey, new BucketCoordinator.BucketTask<Void>() {
                @Override
                public Void doTask(final int bucketId, ImmutableList<Integer> allBuckets, int iterations) {

                    final VectorClock oldClock = keyClocks.get(bucketKey);

                    // If the remote vector clock is a compatible ancestor, then it is
                    // of no further effect, so ignore the update.
                    if (!clockComparator.dominates(clockVal, oldClock) && !oldClock.equals(clockVal)) {

                        // Update local clock/value with vector clock if dominating.
                        if (clockComparator.dominates(oldClock, clockVal)) {
                            // The dominating path drops the name-less value, then writes every
                            // record of the entry.
                            store.getAndRemove(new CompoundKey(key, null), timestamp, bucketId);
                            store.putAll(key, entry, bucketId);
                            keyClocks.put(bucketKey, clockVal);
                        }

                        else {
                            final ImmutableSet<Record> values = entry.getValues();

                            final UnmodifiableIterator<Record> results = values.iterator();
                            store.getAllEntries(key, bucketId);

                            // A single record follows the same rules as mergeAttribute, with the
                            // record's version; an empty entry writes nothing and only merges the
                            // clocks.
                            if (values.size() == 1) {
                                final Record soleEntry = results.next();
                                final String attrName = soleEntry.getName();
                                final byte[] data = soleEntry.getData();
                                long attrVersion = soleEntry.getVersion();
                                final CompoundKey compoundKey = new CompoundKey(entry.getIndex(), attrName);

                                // Acts only when the record has no attribute name.
                                if (purgeOlderAttributes(compoundKey, attrVersion, bucketId)) {
                                    store.put(compoundKey, data, attrVersion, bucketId);
                                }

                                final boolean fresh = isStaleKey(entry.getIndex(), attrVersion, bucketId);
                                if (fresh) {

                                    final TimestampedValue oldValue = store.get(compoundKey, bucketId);
                                    if (oldValue == null || oldValue.getTimestamp() < attrVersion) {
                                        store.put(compoundKey, data, attrVersion, bucketId);
                                    }
                                }
                            }

                            // Merge the values per attribute.
                            else while (results.hasNext()) {
                                final Record currentEntry = results.next();
                                final long currentVersion = currentEntry.getVersion();
                                final String attrName = currentEntry.getName();
                                final CompoundKey compoundKey = new CompoundKey(key, attrName);

                                final boolean fresh = isStaleKey(entry.getIndex(), currentVersion, bucketId);
                                if (fresh) {

                                    final TimestampedValue currentValue = store.get(compoundKey, bucketId);
                                    if (currentValue == null || currentValue.getTimestamp() < currentVersion) {
                                        store.put(compoundKey, currentEntry.getData(), currentVersion, bucketId);
                                    }
                                }
                            }

                            // Merging and incrementing the local entry marks the result as later
                            // than both clocks.
                            oldClock.merge(clockVal);
                            keyClocks.put(bucketKey, oldClock);
                            keyClocks.increment(bucketKey, nodeIdProvider.getNodeId());
                        }
                    }

                    return null;
                }
            });

        } catch (final Exception ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

}
