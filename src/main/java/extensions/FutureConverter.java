/*
 * Bridges Guava ListenableFutures to CompletableFutures. A callback on the source, run on the
 * given executor, completes a new CompletableFuture with the function's result or with the
 * failure. toCompletableFuture and convert both go through transformToCompletableFuture with
 * nullIsFailure false.
 */
package extensions;

import annotations.NotNull;
import annotations.Nullable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * Turns the project's listenable futures into the completable futures handed to extensions.
 */
public final class FutureConverter {

    /**
     * Static helpers only, so no instances are made.
     */
    private FutureConverter() {
    }

    @NotNull
    public static <T> CompletableFuture<T> toCompletableFuture(@NotNull final ListenableFuture<T> future,
                                                               @NotNull final Executor executor) {
        // Identity function, so a null value completes the returned future with null.
        return convert(future, value -> value, executor);
    }

    /**
     * @param nullIsFailure whether a null result fails the returned future instead of being
     *                      handed to the function
     */
    @NotNull
    public static <S, T> CompletableFuture<T> transformToCompletableFuture(@NotNull final ListenableFuture<S> future,
                                                                           @NotNull final Function<S, T> function,
                                                                           final boolean nullIsFailure,
                                                                           @NotNull final Executor executor) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        // The callback, and so the function, runs on the given executor. A cancelled source
        // reaches onFailure with a CancellationException, which then fails the result.
        Futures.addCallback(future, new FutureCallback<S>() {
            @Override
            public void onSuccess(@Nullable final S value) {
                // With nullIsFailure false, a null is passed to the function, which must accept
                // it.
                if (value == null && nullIsFailure) {
                    result.completeExceptionally(new NullPointerException("the future completed with null"));
                    return;
                }
                // An exception from the function fails the result instead of escaping into the
                // executor.
                try {
                    result.complete(function.apply(value));
                } catch (final Throwable t) {
                    result.completeExceptionally(t);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                result.completeExceptionally(t);
            }
        }, executor);
        return result;
    }

    @NotNull
    public static <S, T> CompletableFuture<T> convert(@NotNull final ListenableFuture<S> future,
                                                      @NotNull final Function<S, T> function,
                                                      @NotNull final Executor executor) {
        // Nulls reach the function unchanged.
        return transformToCompletableFuture(future, function, false, executor);
    }
}
