package buckets;

import buckets.BucketCoordinator.BucketTask;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs tasks per bucket: tasks of one bucket run one after the other, in the order they were
 * submitted; tasks of different buckets run side by side on a shared pool. A task for a key runs
 * on the key's bucket ({@link BucketRouter}).
 */
public class BucketExecutor {

    private final ExecutorService pool;
    private final List<Executor> buckets;
    private final ImmutableList<Integer> bucketIds;

    public BucketExecutor(final int bucketCount, final ExecutorService pool) {
        this.pool = pool;
        final List<Executor> lanes = new ArrayList<>(bucketCount);
        final ImmutableList.Builder<Integer> ids = ImmutableList.builder();
        for (int i = 0; i < bucketCount; i++) {
            lanes.add(MoreExecutors.newSequentialExecutor(pool));
            ids.add(i);
        }
        this.buckets = lanes;
        this.bucketIds = ids.build();
    }

    public int getBucketCount() {
        return buckets.size();
    }

    public int bucketFor(final String key) {
        return BucketRouter.bucketFor(key, buckets.size());
    }

    /**
     * The executor that runs the key's bucket.
     */
    public Executor executorFor(final String key) {
        return buckets.get(bucketFor(key));
    }

    public <T> ListenableFuture<T> submit(final String key, final BucketTask<T> task) {
        return submitToBucket(bucketFor(key), task);
    }

    public <T> ListenableFuture<T> execute(final String key, final BucketTask<T> task) {
        return submit(key, task);
    }

    /**
     * Runs the task on the key's bucket and hands its result to onSuccess, or what it threw to
     * onFailure (also what onSuccess throws); both run on the bucket right after the task.
     */
    public <T> void execute(final String key, final BucketTask<T> task, final Consumer<T> onSuccess,
                            final Consumer<Throwable> onFailure) {
        final int bucket = bucketFor(key);
        final ImmutableList<Integer> pending = ImmutableList.of(bucket);
        buckets.get(bucket).execute(() -> {
            try {
                onSuccess.accept(task.doTask(bucket, pending, 0));
            } catch (final Throwable t) {
                onFailure.accept(t);
            }
        });
    }

    public <T> ListenableFuture<T> executeOnKey(final String key, final BucketTask<T> task) {
        return submit(key, task);
    }

    public <T> ListenableFuture<T> executeForKey(final String key, final BucketTask<T> task) {
        return submit(key, task);
    }

    public <T> ListenableFuture<T> submitToBucket(final int bucket, final BucketTask<T> task) {
        return run(bucket, task, ImmutableList.of(bucket), 0);
    }

    public <T> ListenableFuture<T> executeOnBucket(final int bucket, final BucketTask<T> task) {
        return submitToBucket(bucket, task);
    }

    /**
     * Runs the task once on every bucket; the task learns all bucket ids and how many ran before.
     */
    public <T> List<ListenableFuture<T>> submitToAll(final BucketTask<T> task) {
        final List<ListenableFuture<T>> futures = new ArrayList<>(buckets.size());
        for (int bucket = 0; bucket < buckets.size(); bucket++) {
            futures.add(run(bucket, task, bucketIds, bucket));
        }
        return futures;
    }

    public <T> List<ListenableFuture<T>> executeOnAllBuckets(final BucketTask<T> task) {
        return submitToAll(task);
    }

    public <T> List<ListenableFuture<T>> executeForAll(final BucketTask<T> task) {
        return submitToAll(task);
    }

    private <T> ListenableFuture<T> run(final int bucket, final BucketTask<T> task,
                                        final ImmutableList<Integer> pending, final int counter) {
        final ListenableFutureTask<T> future = ListenableFutureTask.create(() -> task.doTask(bucket, pending, counter));
        buckets.get(bucket).execute(future);
        return future;
    }

    /**
     * Lets the tasks already submitted finish and takes no more.
     */
    public ListenableFuture<Void> shutdown() {
        final SettableFuture<Void> done = SettableFuture.create();
        pool.shutdown();
        final Thread waiter = new Thread(() -> {
            try {
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                done.set(null);
            } catch (final InterruptedException e) {
                done.setException(e);
            }
        }, "bucket-executor-shutdown");
        waiter.setDaemon(true);
        waiter.start();
        return done;
    }
}
