package futures;

import annotations.NotNull;
import annotations.Nullable;

import app.errors.NodeNotFoundException;
import app.errors.RequestTimeoutException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers over Guava {@link ListenableFuture}s.
 * <p>
 * Callbacks registered here without an executor run on the direct executor, that is on the thread
 * that completes the future (or on the calling thread if the future is already done).
 * <p>
 * Several names are synonyms, because callers use the name that reads best at their call site:
 * <ul>
 * <li>{@link #allAsVoid}: allOf, combine, merge, mergeAll, mergeFutures, mergeVoid,
 * mergeVoidFutures, toVoid and immediateFuture for a collection of futures</li>
 * <li>{@link #toVoid(ListenableFuture)}: asVoid, toVoidFuture, voidFuture</li>
 * <li>{@link #logFailures}: chain, checkFailure, discardResult, fireAndForget, ignoreResult,
 * logErrors, observe</li>
 * <li>{@link #addCallback}: addCompletionCallback, chain with a callback</li>
 * </ul>
 */
public final class FutureUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FutureUtils.class);

    private FutureUtils() {
        // static helpers only
    }

    /**
     * Receives the value of one future, see {@link #collect} and {@link #resolveCallbacks}.
     *
     * @param <T> the value type of the future
     */
    @FunctionalInterface
    public interface Callback<T> {

        void function(@Nullable T result);
    }

    // ------------------------------------------------------------------------
    // Callbacks
    // ------------------------------------------------------------------------

    /**
     * Adds the callback on the direct executor.
     */
    public static <V> void addCallback(
            final @NotNull ListenableFuture<V> future, final @NotNull FutureCallback<? super V> callback) {
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }

    /**
     * Same as {@link #addCallback}: the callback runs once the future has succeeded or failed.
     */
    public static <V> void addCompletionCallback(
            final @NotNull ListenableFuture<V> future, final @NotNull FutureCallback<? super V> callback) {
        addCallback(future, callback);
    }

    /**
     * Same as {@link #addCallback}: the callback follows the future.
     */
    public static <V> void chain(
            final @NotNull ListenableFuture<V> future, final @NotNull FutureCallback<? super V> callback) {
        addCallback(future, callback);
    }

    /**
     * Completes the target with the given value once the source has succeeded, or with the
     * source's exception once it has failed. The source's own value is dropped.
     */
    public static <V> void completeWith(
            final @NotNull ListenableFuture<?> source,
            final @NotNull SettableFuture<? super V> target,
            final @Nullable V value) {
        addCallback(source, new FutureCallback<Object>() {
            @Override
            public void onSuccess(final @Nullable Object result) {
                target.set(value);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                target.setException(t);
            }
        });
    }

    // ------------------------------------------------------------------------
    // Fire and forget
    // ------------------------------------------------------------------------

    /**
     * Nobody waits for the future. A failure is only logged at error level, a success is dropped;
     * a request to a node that left the cluster or did not answer in time is logged at debug
     * level, because its failure is expected (e.g. a replica that is gone during a split).
     */
    public static void logFailures(final @NotNull ListenableFuture<?> future) {
        addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(final @Nullable Object result) {
                // the result is not needed
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                if (isNodeUnavailable(t)) {
                    LOG.debug("A future whose result is not awaited failed: {}", t.getMessage());
                    return;
                }
                LOG.error("Exception in a future whose result is not awaited", t);
            }
        });
    }

    /**
     * Whether the failure is that of a request to a node that left the cluster or did not answer
     * in time, which is expected while a node is gone (e.g. during a split).
     */
    public static boolean isNodeUnavailable(final @NotNull Throwable t) {
        return t instanceof NodeNotFoundException || t instanceof RequestTimeoutException;
    }

    /**
     * Same as {@link #logFailures}.
     */
    public static void logErrors(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}.
     */
    public static void ignoreResult(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}.
     */
    public static void discardResult(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}.
     */
    public static void fireAndForget(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}.
     */
    public static void observe(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}: the follow-up step is started but not awaited.
     */
    public static void chain(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    /**
     * Same as {@link #logFailures}. The future itself is left unchanged for the caller.
     */
    public static void checkFailure(final @NotNull ListenableFuture<?> future) {
        logFailures(future);
    }

    // ------------------------------------------------------------------------
    // Blocking
    // ------------------------------------------------------------------------

    /**
     * Blocks until the future is done and returns its value.
     * <p>
     * A failure is rethrown: an unchecked cause as it is, a checked cause wrapped in an
     * {@link UncheckedExecutionException}. An interrupt sets the thread's interrupt flag again and
     * throws an {@link IllegalStateException}.
     */
    public static <V> V awaitFuture(final @NotNull Future<V> future) {
        try {
            return future.get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a future", e);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UncheckedExecutionException(cause);
        }
    }

    // ------------------------------------------------------------------------
    // Single future
    // ------------------------------------------------------------------------

    /**
     * Drops the value: the returned future succeeds with null when the given one succeeds and
     * fails when it fails.
     */
    public static @NotNull ListenableFuture<Void> toVoid(final @NotNull ListenableFuture<?> future) {
        return toVoidFutureOn(future, MoreExecutors.directExecutor());
    }

    /**
     * Same as {@link #toVoid(ListenableFuture)}.
     */
    public static @NotNull ListenableFuture<Void> asVoid(final @NotNull ListenableFuture<?> future) {
        return toVoid(future);
    }

    /**
     * Same as {@link #toVoid(ListenableFuture)}.
     */
    public static @NotNull ListenableFuture<Void> toVoidFuture(final @NotNull ListenableFuture<?> future) {
        return toVoid(future);
    }

    /**
     * Same as {@link #toVoid(ListenableFuture)}.
     */
    public static @NotNull ListenableFuture<Void> voidFuture(final @NotNull ListenableFuture<?> future) {
        return toVoid(future);
    }

    /**
     * Like {@link #toVoid(ListenableFuture)}, but the returned future is completed on the given
     * executor.
     */
    public static @NotNull ListenableFuture<Void> toVoidFutureOn(
            final @NotNull ListenableFuture<?> future, final @NotNull Executor executor) {
        return withValue(future, null, executor);
    }

    /**
     * Replaces the value: the returned future succeeds with the given value when the given future
     * succeeds and fails when it fails.
     */
    public static <V> @NotNull ListenableFuture<V> withValue(
            final @NotNull ListenableFuture<?> future, final @Nullable V value) {
        return withValue(future, value, MoreExecutors.directExecutor());
    }

    private static <V> @NotNull ListenableFuture<V> withValue(
            final @NotNull ListenableFuture<?> future, final @Nullable V value, final @NotNull Executor executor) {
        return Futures.transform(future, ignored -> value, executor);
    }

    // ------------------------------------------------------------------------
    // Many futures
    // ------------------------------------------------------------------------

    /**
     * Succeeds with null when every future has succeeded, and fails as soon as one fails, with
     * that failure. An empty collection gives a future that has already succeeded.
     */
    public static @NotNull ListenableFuture<Void> allAsVoid(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    /**
     * Same as {@link #allAsVoid}, for the given futures.
     */
    public static @NotNull ListenableFuture<Void> merge(final @NotNull ListenableFuture<?>... futures) {
        return allAsVoid(Arrays.asList(futures));
    }

    /**
     * Same as {@link #allAsVoid}, for the given futures.
     */
    public static @NotNull ListenableFuture<Void> combine(final @NotNull ListenableFuture<?>... futures) {
        return allAsVoid(Arrays.asList(futures));
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> combine(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> merge(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> mergeAll(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> mergeFutures(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> mergeVoid(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> mergeVoidFutures(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> allOf(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}.
     */
    public static @NotNull ListenableFuture<Void> toVoid(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}: the returned future stands for writes that were all started
     * already, and it succeeds once every one of them has succeeded.
     */
    public static @NotNull ListenableFuture<Void> immediateFuture(
            final @NotNull Iterable<? extends ListenableFuture<?>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Same as {@link #allAsVoid}. A list of Void futures has no values worth collecting, so it
     * gets this overload instead of the one that builds an {@link ImmutableList}.
     */
    public static @NotNull ListenableFuture<Void> allAsList(final @NotNull List<ListenableFuture<Void>> futures) {
        return allAsVoid(futures);
    }

    /**
     * Succeeds with the values of all futures, in the order of the input, once every future has
     * succeeded, and fails as soon as one fails. A null value fails the returned future with a
     * {@link NullPointerException}, because an ImmutableList has no null elements.
     */
    public static <V> @NotNull ListenableFuture<ImmutableList<V>> allAsList(
            final @NotNull Iterable<? extends ListenableFuture<? extends V>> futures) {
        return Futures.transform(Futures.allAsList(futures), ImmutableList::copyOf, MoreExecutors.directExecutor());
    }

    /**
     * Same as {@link Futures#successfulAsList}: waits for every future, and a failed or cancelled
     * future gives null at its position.
     */
    public static <V> @NotNull ListenableFuture<List<V>> successfulAsList(
            final @NotNull Iterable<? extends ListenableFuture<? extends V>> futures) {
        return Futures.successfulAsList(futures);
    }

    /**
     * Unites the sets of the given future's list into one {@link ImmutableSet}; an element found in
     * several sets appears once. The union is computed on the given executor. The result is an
     * ImmutableSet whatever set type T names, so T must be a type an ImmutableSet can take.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Set<?>> @NotNull ListenableFuture<T> merge(
            final @NotNull ListenableFuture<? extends Iterable<? extends T>> future,
            final @NotNull Executor executor) {
        return Futures.transform(future, sets -> {
            final ImmutableSet.Builder<Object> union = ImmutableSet.builder();
            for (final T set : sets) {
                if (set != null) {
                    union.addAll(set);
                }
            }
            return (T) union.build();
        }, executor);
    }

    // ------------------------------------------------------------------------
    // Callbacks per future
    // ------------------------------------------------------------------------

    /**
     * Same as {@link #resolveCallbacks}, with the callbacks run on the direct executor.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <R> void collect(
            final @NotNull Map<? extends ListenableFuture<?>, ? extends Callback> pending,
            final @NotNull R results,
            final @NotNull SettableFuture<? super R> target) {
        resolveCallbacks((Map) pending, results, target, MoreExecutors.directExecutor());
    }

    /**
     * Hands the value of each future to its callback on the given executor. The callbacks are
     * expected to fill {@code results}. Once every future has completed and every callback has
     * run, the target is set to {@code results}.
     * <p>
     * The target fails if any future fails or any callback throws, but only after all of them are
     * done. It fails with the first failure in the map's order; the other failures are added to it
     * as suppressed exceptions.
     */
    public static <V, R> void resolveCallbacks(
            final @NotNull Map<? extends ListenableFuture<? extends V>, ? extends Callback<? super V>> pending,
            final @NotNull R results,
            final @NotNull SettableFuture<? super R> target,
            final @NotNull Executor executor) {

        final List<ListenableFuture<Void>> resolved = new ArrayList<>(pending.size());
        for (final Map.Entry<? extends ListenableFuture<? extends V>, ? extends Callback<? super V>> entry : pending.entrySet()) {
            final Callback<? super V> callback = entry.getValue();
            resolved.add(Futures.transform(entry.getKey(), value -> {
                callback.function(value);
                return null;
            }, executor));
        }

        Futures.whenAllComplete(resolved).run(() -> {
            Throwable failure = null;
            for (final ListenableFuture<Void> future : resolved) {
                try {
                    Futures.getDone(future);
                } catch (final ExecutionException e) {
                    failure = addFailure(failure, e.getCause());
                } catch (final RuntimeException e) {
                    // cancelled
                    failure = addFailure(failure, e);
                }
            }
            if (failure == null) {
                target.set(results);
            } else {
                target.setException(failure);
            }
        }, MoreExecutors.directExecutor());
    }

    private static @NotNull Throwable addFailure(final @Nullable Throwable first, final @NotNull Throwable next) {
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }
}
