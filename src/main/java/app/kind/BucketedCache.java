package app.kind;

import annotations.NotNull;
import annotations.Nullable;

import app.row.BatchedReadCursor;

import app.config.ConfigReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class which contains a bucketed cache.
 * <p>
 * The value field represents the whole cache and can be modified when neeeded.
 * The bucket map field represents the whole cache spread over multiple buckets.
 */
public class BucketedCache<R> {

    /**
     * Null until setValue is called. Nothing in this class derives it from the buckets.
     */
    @Nullable
    private R value;
    /**
     * Filled once in the constructor with keys 0 to numberOfBuckets minus one.
     */
    private final Map<Integer, BatchedReadCursor> buckets;

    public BucketedCache(final ConfigReader configReader) {
        this(configReader.getInt("persistence.bucket.count"),
                configReader.getInt("persistence.batched.read.count"));
    }

    /**
     * Creates a new bucketed cache.
     *
     * @param numberOfBuckets the number of buckets
     * @param bucketSize      the bucket size
     */
    public BucketedCache(final int numberOfBuckets, final int bucketSize) {

        // final initialisation.
        this.buckets = new ConcurrentHashMap<>();

        // create the buckets.
        for (int i = 0; i < numberOfBuckets; i++) {
            // Each key gets its own cursor of bucketSize. For example, 4 buckets give keys 0, 1, 2
            // and 3. A count of zero or less leaves the map empty.
            buckets.put(i, new BatchedReadCursor(bucketSize));
        }
    }

    /**
     * @return the value of this cache.
     */
    @Nullable
    public R getValue() {
        return this.value;
    }

    /**
     * Set the value of this cache.
     * @param value the value which this cache should be set to.
     */
    public void setValue(@NotNull final R value) {
        this.value = value;
    }

    /**
     * @return the buckets of this cache.
     */
    @NotNull
    public Map<Integer, BatchedReadCursor> getBuckets() {
        // Returns the field itself, so changes made through the returned map change this cache.
        return buckets;
    }

    /**
     * Returns a part of this cache determined by the parameterized bucket id.
     * @param id the id of the bucket for which the cache part should be returned
     * @return the cache part determined by the parameterized bucket id.
     */
    @NotNull
    public BatchedReadCursor getBucket(final int id) {
        // An id outside 0 to numberOfBuckets minus one has no entry, and get returns null for it.
        return buckets.get(id);
    }
}
