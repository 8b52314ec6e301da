package buckets;

import app.config.ConfigDefaults;
import app.config.ConfigReader;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * The node's per-bucket execution ({@link BucketExecutor} over {@code persistence.bucket.count}
 * buckets), and the permits that throttle bulk work.
 */
@LazySingleton
public class BucketCoordinator {

    /**
     * Work for one bucket.
     */
    public interface BucketTask<T> {
        /**
         * @param bucketId       the bucket it runs on
         * @param pendingBuckets the buckets this submission runs on
         * @param currentCounter how many of them were submitted before this one
         */
        T doTask(int bucketId, ImmutableList<Integer> pendingBuckets, int currentCounter) throws Exception;
    }

    /**
     * Bulk permits: as many as the throttled requests take at once (4) times the threads.
     */
    private final Semaphore permits;
    private final BucketExecutor executor;

    @Inject
    public BucketCoordinator(final ConfigReader config) {
        final int threads = Runtime.getRuntime().availableProcessors();
        this.executor = new BucketExecutor(config.getInt(ConfigDefaults.PERSISTENCE_BUCKET_COUNT),
                Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder().setNameFormat("bucket-%d").setDaemon(true).build()));
        this.permits = new Semaphore(4 * threads);
    }

    public BucketExecutor getBucketExecutor() {
        return executor;
    }

    public BucketExecutor getExecutor() {
        return executor;
    }

    public Executor getExecutor(final String key) {
        return executor.executorFor(key);
    }

    public Executor executorFor(final String key) {
        return executor.executorFor(key);
    }

    public int bucketFor(final String key) {
        return executor.bucketFor(key);
    }

    public void acquire(final int count) {
        permits.acquireUninterruptibly(count);
    }

    public void release(final int count) {
        permits.release(count);
    }
}
