/*
 * Holds a consumer's topic filters in a concurrent set, along with listeners that are called when
 * a filter is actually added or removed. addTopicFilter and removeTopicFilter validate the filter,
 * change the set, and on a real change collect one future from each listener. These futures are
 * merged into the single CompletableFuture that is returned. Equality and hash code depend only on
 * the filter set.
 */
package app.consumer2;

import annotations.NotNull;

import app.consumer.ConsumerOptionsBuilderImpl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import extensions.FutureConverter;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import futures.FutureUtils;

/**
 * Internal implementation of {@link ModifiableConsumerOptions}
 */
public class ConsumerOptions2 implements ModifiableConsumerOptions {

    /**
     * Concurrent key sets allow calls from several threads; duplicate filters or listeners
     * collapse into one entry.
     */
    private final Set<String> topicFilters = ConcurrentHashMap.newKeySet();
    private final Set<TopicFilterListener> listeners = ConcurrentHashMap.newKeySet();

    /**
     * Copies the given filters without validating them; the listener set starts empty.
     */
    public ConsumerOptions2(final @NotNull Set<String> topicFilters) {
        this.topicFilters.addAll(topicFilters);
    }

    @Override
    @NotNull
    public CompletableFuture<Void> addTopicFilter(final @NotNull String topicFilter) {
        // Validation runs before the set is touched.
        ConsumerOptionsBuilderImpl.validateTopicFilter(topicFilter);

        final ImmutableList.Builder<ListenableFuture<Void>> listenableFutures = ImmutableList.builder();

        // add returns false for a filter that is already present, so no listener is called and no
        // future is collected.
        if (topicFilters.add(topicFilter)) {
            notifyTopicAdded(topicFilter, listenableFutures);
        }
        // The merged future is converted with the direct executor, so the returned future
        // completes on the thread that completes the merged one.
        return FutureConverter.toCompletableFuture(FutureUtils.mergeVoidFutures(listenableFutures.build()), MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public CompletableFuture<Void> removeTopicFilter(final @NotNull String topicFilter) {
        ConsumerOptionsBuilderImpl.validateTopicFilter(topicFilter);

        final ImmutableList.Builder<ListenableFuture<Void>> listenableFutures = ImmutableList.builder();

        // Only a filter that was actually present triggers listeners.
        if (topicFilters.remove(topicFilter)) {
            notifyTopicRemoved(topicFilter, listenableFutures);
        }
        return FutureConverter.toCompletableFuture(FutureUtils.mergeVoidFutures(listenableFutures.build()), MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public Set<String> getTopicFilters() {
        // Returns a copy, so later changes do not show up in the result and callers cannot modify
        // the set.
        return ImmutableSet.copyOf(topicFilters);
    }

    public void addListener(final @NotNull TopicFilterListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes listeners only; the filters stay.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * The order in which listeners are called is the concurrent set's iteration order, which is
     * not defined. If a listener throws, the exception leaves this method, later listeners are not
     * called, and the filter change already made stays in place.
     */
    public void notifyTopicAdded(final @NotNull String topicFilter, final @NotNull ImmutableList.Builder<ListenableFuture<Void>> listenableFutures) {
        for (final TopicFilterListener listener : listeners) {
            // each listener runs with its own class loader as context class loader
            final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader listenerClassLoader = listener.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(listenerClassLoader);
                listenableFutures.add(listener.onTopicAdded(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }
    }

    /**
     * Works like notifyTopicAdded, for removals.
     */
    public void notifyTopicRemoved(final @NotNull String topicFilter, final @NotNull ImmutableList.Builder<ListenableFuture<Void>> listenableFutures) {
        for (final TopicFilterListener listener : listeners) {
            final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader listenerClassLoader = listener.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(listenerClassLoader);
                listenableFutures.add(listener.onTopicRemoved(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }
    }

    // ================================================================================================================
    // Listener
    // ================================================================================================================

    public interface TopicFilterListener {

        /**
         * The returned future is merged into the future returned by addTopicFilter.
         */
        @NotNull
        ListenableFuture<Void> onTopicAdded(final @NotNull String topicFilter);

        /**
         * The returned future is merged into the future returned by removeTopicFilter.
         */
        @NotNull
        ListenableFuture<Void> onTopicRemoved(final @NotNull String topicFilter);
    }

    // ================================================================================================================
    // Object
    // ================================================================================================================


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Only objects of exactly the same class can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ConsumerOptions2 that = (ConsumerOptions2) o;
        // Listeners play no part in equality; only the current filter sets are compared.
        return topicFilters != null ? topicFilters.equals(that.topicFilters) : that.topicFilters == null;
    }

    @Override
    public int hashCode() {
        // The hash follows the mutable filter set, so it changes whenever a filter is added or
        // removed.
        return topicFilters != null ? topicFilters.hashCode() : 0;
    }
}
