package app.keyindex;

import app.holder.ReadResult;
import app.kind.BucketedCache;

import clock.VectorClock;

import common.AttributeScope;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import annotations.NotNull;

/**
 * Base interface for accessing/updating arbitrary key attributes.
 *
 */
public interface AttributeStore {

    /**
     * Writes a value to the given key/name and version timestamp.
     *
     * @param key   the primary key for the value
     * @param value the timestamped attribute value
     * @param bound the timestamp bound
     */
    ListenableFuture<Payload> writeAttributeWithStatus(@NotNull CompoundKey key, @NotNull byte[] value, @NotNull Bound bound);

    /**
     * Stores a serialized attribute for the given primary and attribute name tuple on the replicas.
     *
     * @param key   the attribute key to store
     * @param value the serialized attribute value
     * @param version the clock version
     * @param clockVal the vector clock
     */
    ListenableFuture<Void> putAttributeVersion(@NotNull CompoundKey key, @NotNull byte[] value, long version, @NotNull VectorClock clockVal);

    /**
     * Stores a remotely serialized attribute for the given primary and attribute name tuple.
     *
     * @param key        the attribute key to store
     * @param value      the serialized attribute value
     * @param version    the clock version
     * @param clockVal   the vector clock
     */
    ListenableFuture<Void> mergeAttribute(@NotNull CompoundKey key, @NotNull byte[] value, long version, @NotNull VectorClock clockVal);

    /**
     * Fetches the persisted attribute for the given primary and attribute name tuple.
     *
     * @param key the key to read the attribute for
     *
     * @return the serialized attribute value
     */
    ListenableFuture<byte[]> readAttributeValue(@NotNull CompoundKey key);

    /**
     * Attempts to fetch all values for the attribute key.
     *
     * @param key   the primary attribute key
     *
     * @return the list of matching values
     */
    ListenableFuture<ValueSet> readAllValues(@NotNull PrimaryKey key);

    /**
     * Locates the given and removes the corresponding key/value entry.
     *
     * @param key the attribute key to search for
     *
     * @return the serialized attribute value or null if not found
     */
    ListenableFuture<byte[]> fetchAttributeValue(@NotNull CompoundKey key);


    /**
     * Deletes a given key and clock version on the replicas.
     *
     * @param key     the name of the key to delete
     * @param version the clock version
     * @param clockVal the vector clock
     */
    ListenableFuture<Void> deleteAttributeVersion(@NotNull final CompoundKey key, final long version, @NotNull VectorClock clockVal);

    /**
     * Compares the given vector clock against the local clock for the given key
     * and deletes the specified key's value accordingly.
     *
     * @param key the key for the attribute
     * @param version the attribute version
     * @param clockVal the remote vector clock
     */
    ListenableFuture<Void> mergeAttributeDeletion(@NotNull CompoundKey key, long version, @NotNull VectorClock clockVal);



    /**
     * Reads all attribute entries matching the given scope into the given result.
     *
     * @param scope a predicate to filter entries with
     * @param beforeResult the result to fill and return
     *
     * @return a future holding the filled result
     */
    ListenableFuture<BucketedCache<ReadResult>> readEntries(@NotNull AttributeScope scope, @NotNull BucketedCache<ReadResult> beforeResult);


    /**
     * Writes multiple keys and a record set to the store.
     *
     * @param indexedSet      the indexed set of records to store
     * @param version     the clock version
     * @param clockVal    the vector clock
     */
    ListenableFuture<Void> writeEntry(@NotNull IndexedSet indexedSet, final long version, @NotNull VectorClock clockVal);

        /**
         * Deletes all attributes matching the given attribute scope.
         *
         * @param scope a predicate to filter entries with
         * @return a future indicating the success state of the operation
         */
    ListenableFuture<Void> deleteAllAttributes(@NotNull AttributeScope scope);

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
    ListenableFuture<Void> indexKeys(long timestamp, @NotNull ImmutableList<String> index, int bucket);

    /**
     * Clears all store entries.
     *
     * @return a listenable future indicating the success state of the operation
     */
    ListenableFuture<Void> clearAll();


    /**
     * Writes the given attribute value on the node owning the key.
     *
     * @param key the attribute key to write
     * @param value the serialized attribute value
     *
     * @return a future indicating the success state of the operation
     */
    ListenableFuture<Void> writeAttributeLocal(CompoundKey key, byte[] value);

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
    ListenableFuture<Payload> writeAttributeWithClock(CompoundKey key, byte[] value, long version, boolean hasBeenShared);

    /**
     * Attempts to fetch the given attribute value from the target shard.
     *
     * @param key the key name of the attribute to search for
     *
     * @return a future indicating the success state of the operation,
     * and holding the value if successful
     */
    ListenableFuture<byte[]> readAttribute(CompoundKey key);

    /**
     * Attempts to fetch all values for the given primary key from the node owning it.
     *
     * @param key the primary key to search for
     *
     * @return a future indicating the success state of the operation,
     * and holding the values if successful
     */
    ListenableFuture<ValueSet> readValuesForKey(PrimaryKey key);

    /**
     * Removes the given attribute on the node owning the key.
     *
     * @param key the attribute key to remove
     *
     * @return a future holding the removed value, or null if not found
     */
    ListenableFuture<byte[]> readAttributeRemote(CompoundKey key);
}
