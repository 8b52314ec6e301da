/*
 * Keeps a persistence split across a fixed number of buckets, each an Xodus environment in its own
 * folder with one store in it. A subclass supplies the store name, version, store config and
 * logger. init opens every bucket, then runs the countEntries and postInit hooks in that order.
 * The buckets array and the closed flag are the shared state. closed starts true and turns false
 * only after every bucket has opened, so closeDB on a store whose init never finished does
 * nothing. Bucket indexes run from 0 to bucketCount minus 1.
 */
package app.row;

import annotations.NotNull;
import app.config.ConfigDefaults;
import app.config.ConfigReader;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import config.ConfigParams;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import org.slf4j.Logger;
import storage.Bucket;
import utils.ByteUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A store spread over buckets, each bucket an Xodus environment of its own with one store in it.
 * The environments live in the persistence folder below the data folder, in
 * {@code <store name>_<version>/bucket_<index>}, so data written by one run is found by the next.
 */
public abstract class AbstractBucketedStore {

    @NotNull
    protected final ConfigReader configReader;
    @NotNull
    protected final FlowConfiguration environmentConfigBuilder;
    @NotNull
    protected final ByteUtil byteUtil;
    @NotNull
    protected final MetricRegistry metricRegistry;
    @NotNull
    protected final ConfigParams configParams;
    /**
     * Read once, in the constructor, under the key the subclass passes. A different value on a
     * later run changes how many bucket folders init opens.
     */
    protected final int bucketCount;

    protected Bucket[] buckets;
    /**
     * True until init succeeds and again after closeDB. Because closeDB uses getAndSet, only the
     * first caller closes the buckets.
     */
    @NotNull
    protected final AtomicBoolean closed = new AtomicBoolean(true);

    protected AbstractBucketedStore(@NotNull final ConfigReader configReader,
                                    @NotNull final FlowConfiguration environmentConfigBuilder,
                                    @NotNull final ByteUtil byteUtil,
                                    @NotNull final MetricRegistry metricRegistry,
                                    @NotNull final ConfigParams configParams,
                                    @NotNull final String bucketCountKey) {
        this.configReader = configReader;
        this.environmentConfigBuilder = environmentConfigBuilder;
        this.byteUtil = byteUtil;
        this.metricRegistry = metricRegistry;
        this.configParams = configParams;
        this.bucketCount = configReader.getInt(bucketCountKey);
    }

    @NotNull
    protected abstract String getStoreName();

    @NotNull
    protected abstract String getVersion();

    @NotNull
    protected abstract StoreConfig getStoreConfig();

    @NotNull
    protected abstract Logger getLogger();

    /**
     * Opens every bucket, then counts the stored entries and runs {@link #postInit()}.
     */
    protected void init() {
        final File folder = new File(configParams.getPersistenceFolder(), getStoreName() + "_" + getVersion());
        // Buckets are collected in a local array first, so the buckets field is set only once all
        // of them have opened.
        final Bucket[] opened = new Bucket[bucketCount];
        try {
            for (int i = 0; i < bucketCount; i++) {
                // For store "msgs" at version "1" and i = 2, the folder is msgs_1/bucket_2 and the
                // environment name is msgs_bucket_2.
                final String name = getStoreName() + "_bucket_" + i;
                final Environment environment = Environments.newInstance(new File(folder, "bucket_" + i), environmentConfig(name));
                try {
                    final Store store = environment.computeInTransaction(txn -> environment.openStore(getStoreName(), getStoreConfig(), txn));
                    opened[i] = new Bucket(environment, store);
                } catch (RuntimeException e) {
                    // The new environment is not in opened yet, so the outer cleanup would miss
                    // it; it is closed here before the error is rethrown.
                    environment.close();
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            // Closes the buckets that opened before the failing one. The slots after it are still
            // null.
            for (final Bucket bucket : opened) {
                if (bucket != null) {
                    bucket.close();
                }
            }
            throw e;
        }
        buckets = opened;
        closed.set(false);
        getLogger().debug("Opened {} buckets of {} in {}", bucketCount, getStoreName(), folder);
        // Both hooks run only after buckets is set and closed is false.
        countEntries();
        postInit();
    }

    @NotNull
    private EnvironmentConfig environmentConfig(@NotNull final String name) {
        // Only a setting equal to RENAME, in any letter case, selects renaming. Any other value,
        // null included, gives DELETE.
        final FlowConfiguration.GcType gcType = "RENAME".equalsIgnoreCase(configReader.getString(ConfigDefaults.XODUS_ENVIRONMENT_GC_TYPE))
                ? FlowConfiguration.GcType.RENAME
                : FlowConfiguration.GcType.DELETE;
        return environmentConfigBuilder.build(
                configReader.getInt(ConfigDefaults.XODUS_ENVIRONMENT_GC_MIN_AGE),
                configReader.getInt(ConfigDefaults.XODUS_ENVIRONMENT_GC_DELETION_DELAY),
                configReader.getInt(ConfigDefaults.XODUS_ENVIRONMENT_GC_FILES_INTERVAL),
                configReader.getInt(ConfigDefaults.XODUS_ENVIRONMENT_GC_RUN_PERIOD),
                gcType,
                configReader.getInt(ConfigDefaults.XODUS_ENVIRONMENT_SYNC_PERIOD),
                configReader.getBoolean(ConfigDefaults.XODUS_ENVIRONMENT_DURABLE_WRITES),
                configReader.getBoolean(ConfigDefaults.XODUS_ENVIRONMENT_JMX),
                name);
    }

    /**
     * Called once the buckets are open, to rebuild in-memory counts from the stored entries.
     */
    protected void countEntries() {
    }

    /**
     * Called at the end of {@link #init()}.
     */
    protected void postInit() {
    }

    protected void checkBucketIndex(final int bucketIndex) {
        // Throws IndexOutOfBoundsException unless 0 <= index < bucketCount. With 4 buckets, index
        // 4 is rejected.
        Preconditions.checkElementIndex(bucketIndex, bucketCount, "bucket index");
    }

    public int getBucketCount() {
        return bucketCount;
    }

    /**
     * Removes every entry of the given bucket.
     */
    public void clear(final int bucketIndex) {
        checkBucketIndex(bucketIndex);
        final Bucket bucket = buckets[bucketIndex];
        // The exclusive transaction keeps other writers out while the cursor walks the store and
        // deletes each entry. The cursor is closed before the transaction ends.
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (jetbrains.exodus.env.Cursor cursor = bucket.getStore().openCursor(txn)) {
                while (cursor.getNext()) {
                    cursor.deleteCurrent();
                }
            }
        });
    }

    public void clearAll() {
        // Each bucket is cleared in its own transaction, so a failure partway leaves the earlier
        // buckets already empty.
        for (int i = 0; i < bucketCount; i++) {
            clear(i);
        }
    }

    /**
     * Closes every bucket's environment; a closed store is not opened again.
     */
    public void closeDB() {
        // Returns at once if the store was already closed or never opened.
        if (closed.getAndSet(true) || buckets == null) {
            return;
        }
        for (final Bucket bucket : buckets) {
            bucket.close();
        }
        getLogger().debug("Closed {}", getStoreName());
    }
}
