/*
 * Declares the storage operations for subscriptions, addressed by key or by client id; all but
 * readRetained and removeSharedGroups return a Guava ListenableFuture. The two fetch reads take a
 * ChunkCursor and yield a Row over a map from key string to a set of subscriptions. The
 * timestamped variants pair a long time value with a VectorClock policy. SharedSubscriptionManager
 * uses getSubscriptions as the loader for its subscription cache, and SubscriptionStoreProvider
 * supplies the implementation through injection.
 */
package app.binding;

import annotations.Immutable;

import app.kind.BucketedCache;
import app.model.ClientSessionSubscriptionReplicationRequest;
import app.collect.ElementSetHolder;
import app.row.Row;
import cluster.subscriptions.TopicSubscription;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import subscription.Subscription;

import java.util.List;
import java.util.Map;
import java.util.Set;

import common.AttributeScope;

public interface SubscriptionStore {

    /**
     * Takes one subscription under a key and yields one TopicSubscription; subscribeAll takes a
     * set for the same key and yields an ImmutableList of them.
     */
    ListenableFuture<TopicSubscription> subscribe(@annotations.NotNull String key, @annotations.NotNull Subscription subscription);
    /**
     * Delivers its ElementSetHolder through a future from a cursor base string, whereas
     * readRetained returns one directly from a shared topic string.
     */
    @Immutable
    ListenableFuture<ElementSetHolder> fetchRetained(@annotations.NotNull String cursorBase);
    /**
     * The cursor carries per-bucket last keys and finished buckets; a ChunkCursor built with no
     * arguments has both empty.
     */
    @annotations.NotNull
    ListenableFuture<Row<Map<String, Set<Subscription>>>> fetchSubscriptionsByKey(@annotations.NotNull String cursorBase, @annotations.NotNull ChunkCursor cursor);
    /**
     * Same result shape as fetchSubscriptionsByKey but with no cursorBase argument.
     */
    @annotations.NotNull
    ListenableFuture<Row<Map<String, Set<Subscription>>>> fetchSubscriptions(@annotations.NotNull ChunkCursor cursor);

    /**
     * Removes by key and topic string rather than by Subscription object; unsubscribeAll takes a
     * set of such topic strings.
     */
    ListenableFuture<Void> unsubscribe(@annotations.NotNull String key, @annotations.NotNull String topic);

    ListenableFuture<Void> clearAll();

    ListenableFuture<ImmutableList<TopicSubscription>> subscribeAll(@annotations.NotNull String key, @annotations.NotNull ImmutableSet<Subscription> subscriptions);

    ListenableFuture<Void> unsubscribeAll(@annotations.NotNull String key, @annotations.NotNull ImmutableSet<String> topics);

    ElementSetHolder readRetained(String sharedTopic);

    /**
     * The key-based timestamped methods take the time first and the policy before the key, while
     * the client-id shared methods below take policy and time after the client id; check argument
     * order at each call, since both are plain long and object values.
     */
    ListenableFuture<Void> subscribeAt(final long now,
                                       final @annotations.NotNull clock.VectorClock policy,
                                       final @annotations.NotNull String key,
                                       final @annotations.NotNull Subscription subscription);

    ListenableFuture<Void> subscribeAllAt(final long now,
                                          final @annotations.NotNull clock.VectorClock policy,
                                          final @annotations.NotNull String key,
                                          final @annotations.NotNull ImmutableSet<Subscription> subscriptions);

    /**
     * Unlike unsubscribe, this takes a whole Subscription instead of a topic string.
     */
    ListenableFuture<Void> unsubscribeAt(final long now,
                                         final @annotations.NotNull clock.VectorClock policy,
                                         final @annotations.NotNull String key,
                                         final @annotations.NotNull Subscription subscription);

    ListenableFuture<Void> unsubscribeAllAt(final long now,
                                            final @annotations.NotNull clock.VectorClock policy,
                                            final @annotations.NotNull String key,
                                            final @annotations.NotNull ImmutableSet<String> topics);

    /**
     * Takes only the key with time and policy, no subscription or topic.
     */
    ListenableFuture<Void> cleanupAt(final long now,
                                     final @annotations.NotNull clock.VectorClock policy,
                                     final @annotations.NotNull String key);

    ListenableFuture<Void> removeClient(final @annotations.NotNull String clientId);

    ListenableFuture<Void> removeSession(final @annotations.NotNull String clientId);

    /**
     * The subscription parameter is marked Nullable, so implementations must accept null here, as
     * in removeSharedSubscription.
     */
    ListenableFuture<Void> addSharedSubscription(final @annotations.NotNull String clientId,
                                                 final @annotations.Nullable Subscription subscription,
                                                 final @annotations.NotNull clock.VectorClock policy,
                                                 final long ts);

    ListenableFuture<Void> addSharedSubscriptions(final @annotations.NotNull String clientId,
                                                  final @annotations.NotNull ImmutableSet<Subscription> subscriptions,
                                                  final @annotations.NotNull clock.VectorClock policy,
                                                  final long ts);

    /**
     * Takes shared topic strings rather than Subscription objects, unlike addSharedSubscriptions.
     */
    ListenableFuture<Void> removeSharedSubscriptions(@annotations.NotNull String clientId,
                                                     @annotations.NotNull ImmutableSet<String> sharedTopics,
                                                     @annotations.NotNull clock.VectorClock policy,
                                                     long ts);

    ListenableFuture<Void> removeSharedSubscription(final @annotations.NotNull String clientId,
                                             final @annotations.Nullable Subscription subscription,
                                             final @annotations.NotNull clock.VectorClock policy,
                                             final long now);

    /**
     * Here the time comes last, named at, whereas cleanupAt takes it first.
     */
    ListenableFuture<Void> cleanupSharedAt(final @annotations.NotNull String clientId,
            final @annotations.NotNull clock.VectorClock policy,
            final long at);

    ListenableFuture<Void> replaceSubscriptions(final @annotations.NotNull String clientId,
                                                final @annotations.NotNull ImmutableSet<Subscription> subscriptions,
                                                final @annotations.NotNull clock.VectorClock policy,
                                                final long at);

    /**
     * Yields a BucketedCache of the same type it was given, so callers receive a cache back rather
     * than Void.
     */
    ListenableFuture<BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> sendMessages(final @annotations.NotNull AttributeScope attributeScope,
                                                                                                             final @annotations.NotNull BucketedCache<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> cache);

    ListenableFuture<Void> sendMessage(final @annotations.NotNull AttributeScope attributeScope);

    ListenableFuture<Void> removeSubscriber(final @annotations.NotNull String clientId);

    /**
     * The only method here that takes a count limit, maxCount, along with a timestamp and a list
     * of filters.
     */
    ListenableFuture<Void> purgeTopics(final long ts, final List<String> filters, final int maxCount);

    /**
     * SharedSubscriptionManager.getSubscriptionsFor passes the shared subscription string as key
     * and caches the returned future itself, so whatever outcome it has is served to later callers
     * until the entry expires or invalidateSubscriptions removes it.
     */
    @annotations.NotNull
    ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(final @annotations.NotNull String key);

    /**
     * The resolved subscriptions come from SharedSubscriptionManager.resolveSharedSubscription,
     * where getShareName is null for an unshared subscription.
     */
    @annotations.NotNull
    ListenableFuture<Void> addSharedGroups(final @annotations.NotNull String shareName,
                                           final @annotations.NotNull ImmutableSet<ResolvedSharedSubscription> resolvedSubscription,
                                           final @annotations.NotNull String clientId);

    /**
     * Returns void, not a future, so callers have nothing to wait on; it takes no shareName,
     * unlike addSharedGroups.
     */
    void removeSharedGroups(final @annotations.NotNull String clientId, final @annotations.NotNull ImmutableSet<ResolvedSharedSubscription> subscriptions);
}
