/*
 * Declares an asynchronous store contract keyed mostly by strings and holding RetainedMessage
 * values. Every method but getTimestamp and listPagesAsync returns one non-null Guava
 * ListenableFuture, so callers attach callbacks or wait instead of receiving values directly.
 * commitAsync, mergeAsync, flushAsync and invalidateAsync address an AttributeScope rather than a
 * string key.
 */
package app.store;

import annotations.NotNull;
import annotations.Nullable;

import app.kind.BucketedCache;

import clock.VectorClock;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import retained.RetainedMessage;

import java.util.List;
import java.util.Set;

import common.AttributeScope;
import common.Versioned;

import request.SessionRequest;

public interface AsyncPageStore {

    long getTimestamp();

    /**
     * The future carries no value, so a caller learns only whether the call completed normally or
     * with an exception.
     */
    @NotNull
    ListenableFuture<Void> updateAsync(@NotNull String key, long expectedRevision);

    @NotNull
    ListenableFuture<RetainedMessage> getAsync(@NotNull String key);

    @NotNull
    ListenableFuture<RetainedMessage> fetchAsync(@NotNull String key, boolean createIfMissing);

    @NotNull
    ListenableFuture<Void> putAsync(@NotNull String key, @NotNull RetainedMessage value, long checksum);

    @NotNull
    ListenableFuture<Set<String>> listKeysAsync(@NotNull String prefix);

    @NotNull
    ListenableFuture<Void> clearAsync();

    @NotNull
    ListenableFuture<Void> writeAsync(@NotNull String key, @NotNull VectorClock value, long generation);

    @NotNull
    ListenableFuture<RetainedMessage> removeAsync(@NotNull String key);

    /**
     * Returns a set of separate futures rather than one, so a caller must wait on every element,
     * for example with Futures.allAsList, to gather all key sets; the ImmutableSet cannot be added
     * to.
     */
    @NotNull
    ImmutableSet<ListenableFuture<Set<String>>> listPagesAsync(@NotNull String committed);

    /**
     * expectedVector is the only nullable argument in this interface, so callers may pass null for
     * it.
     */
    @NotNull
    ListenableFuture<Void> replaceAsync(@NotNull String key, @Nullable RetainedMessage expectedVector, @NotNull VectorClock newValue, long newOffset);

    @NotNull
    ListenableFuture<Void> commitAsync(@NotNull AttributeScope key, @NotNull BucketedCache<ImmutableMap<String, Versioned<RetainedMessage>>> checkpoint);

    /**
     * The result has the same BucketedCache element type as the checkpoint passed in, so it can be
     * fed back as a later checkpoint.
     */
    @NotNull
    ListenableFuture<BucketedCache<ImmutableSet<SessionRequest>>> mergeAsync(@NotNull AttributeScope key, @NotNull BucketedCache<ImmutableSet<SessionRequest>> checkpoint);

    @NotNull
    ListenableFuture<Void> flushAsync(@NotNull AttributeScope key);

    @NotNull
    ListenableFuture<Void> trimAsync(long timestamp, List<String> versionVector, int key);

    @NotNull
    ListenableFuture<Void> touchAsync(long sequence, @NotNull VectorClock checkpoint, @NotNull String key);

    @NotNull
    ListenableFuture<Void> storeAsync(long batchId, @NotNull VectorClock key, @NotNull String fencingToken, @NotNull RetainedMessage timeoutMs);

    @NotNull
    ListenableFuture<Void> syncAsync();

    @NotNull
    ListenableFuture<Void> closeAsync();

    @NotNull
    ListenableFuture<Void> resetAsync();

    @NotNull
    ListenableFuture<Void> invalidateAsync(@NotNull AttributeScope key);
}
