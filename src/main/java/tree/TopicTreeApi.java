/*
 * Declares the subscription operations in two flavours: methods returning a ListenableFuture
 * finish asynchronously, while those returning plain values or void, many of them named Local, act
 * at once on this node. Adding and removing come in single and batch forms, the forward methods
 * take the target segment key explicitly, and the segment methods add, read and drop whole
 * TopicSegment entries selected by an AttributeScope. Topic lookups yield PublishItem,
 * SubscriptionItem or SubscriptionSet results, optionally narrowed by a SubscriberFilter.
 */
package tree;

import annotations.NotNull;
import annotations.Nullable;
import app.binding.ResolvedSharedSubscription;
import common.AttributeScope;
import cluster.subscriptions.TopicSubscription;
import filter.TopicFilter;
import items.PublishItem;
import items.SubscriptionItem;
import subscription.Subscription;
import topictree.SubscriptionSet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

/**
 * The topic tree of the cluster: subscribe and unsubscribe routed to the node owning the topic's
 * segment, replication to the other nodes and the subscriber lookups for publishes.
 */
public interface TopicTreeApi {

    /**
     * The only single add whose future carries a result, the stored TopicSubscription; the single
     * removes all complete with Void.
     */
    @NotNull
    ListenableFuture<TopicSubscription> addSubscription(@NotNull String subscriberId, @NotNull Subscription subscription, byte qos, @Nullable String shareName);

    /**
     * Takes the same arguments as addSubscription but returns nothing, so the caller gets neither
     * a result nor a completion signal.
     */
    void addLocalSubscription(@NotNull String subscriberId, @NotNull Subscription subscription, byte qos, @Nullable String shareName);

    ListenableFuture<Void> removeSubscription(@NotNull String subscriberId, @NotNull String topic, @Nullable String shareName);

    /**
     * Set-based batch add; addSubscriptionList takes the same kind of elements as an ImmutableList
     * and returns the same kind of result.
     */
    @NotNull
    ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(@NotNull String subscriberId, @NotNull Set<ResolvedSharedSubscription> sharedSubscriptions);

    @NotNull
    ListenableFuture<Void> removeSubscriptions(@NotNull String subscriberId, @NotNull Set<TopicFilter> topicFilters);

    @NotNull
    ListenableFuture<Void> removeSubscriptionList(@NotNull String subscriberId, @NotNull ImmutableList<TopicFilter> subscriptions);

    @NotNull
    ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptionList(@NotNull String subscriberId, @NotNull ImmutableList<ResolvedSharedSubscription> subscriptions);

    void removeLocalSubscriptions(@NotNull String subscriberId, @NotNull ImmutableList<TopicFilter> topicFilters);

    void addLocalSubscriptions(@NotNull String subscriberId, @NotNull ImmutableList<ResolvedSharedSubscription> subscriptions);

    /**
     * Answers from this node alone and returns directly, whereas getSubscribers delivers a
     * SubscriptionSet through a future.
     */
    @NotNull
    ImmutableSet<PublishItem> getLocalSubscribers(@NotNull String topic);

    @NotNull
    ListenableFuture<SubscriptionSet> getSubscribers(@NotNull String topic);

    @NotNull
    ListenableFuture<ImmutableSet<String>> getSubscribersByFilter(@NotNull String topic, @NotNull SubscriberFilter subscriberFilter);

    @NotNull
    ListenableFuture<ImmutableSet<String>> getTopicsByFilter(@NotNull String topic, @NotNull SubscriberFilter subscriberFilter);

    /**
     * Unlike addSubscription, the caller passes the segment key; addLocalSubscriptionRecord takes
     * the same arguments and returns nothing.
     */
    @NotNull
    ListenableFuture<Void> forwardAddSubscription(@NotNull String subscriberId, @NotNull Subscription subscription, @NotNull String segmentKey, byte qos, @Nullable String sharedGroupId);

    @NotNull
    ListenableFuture<Void> removeSubscriptionByTopic(@NotNull String subscriberId, @NotNull String topic, @Nullable String shareGroupId);

    /**
     * Remove counterpart of forwardAddSubscription, again with an explicit segment key and a
     * nullable group id.
     */
    @NotNull
    ListenableFuture<Void> forwardRemoveSubscription(@NotNull String subscriberId, @NotNull String topic, @NotNull String segmentKey, @Nullable String sharedGroupId);

    void addLocalSubscriptionRecord(@NotNull String subscriber, @NotNull Subscription subscription, @NotNull String segmentKey, byte qos, @Nullable String sharedGroupId);

    void removeLocalSubscription(@NotNull String subscriberId, @NotNull String topic, @Nullable String sharedGroupId);

    /**
     * Stores a whole segment under a bucket name; getSegmentsByFilter and removeSegments select
     * segments by AttributeScope.
     */
    void addSegmentEntry(@NotNull TopicSegment segment, @NotNull String bucket);

    @NotNull
    ImmutableSet<TopicSegment> getSegmentsByFilter(@NotNull AttributeScope filter);

    void removeSegments(@NotNull AttributeScope filter);

    @NotNull
    Set<PublishItem> getTopicSubscriptions(@NotNull String topic);

    @NotNull
    SubscriptionSet getSubscriptionsInSegment(@NotNull String segment, @NotNull String topic);

    @NotNull
    ListenableFuture<ImmutableSet<SubscriptionItem>> fetchSubscriptions(@NotNull String subscriberId, @NotNull String topic);

    @NotNull
    ImmutableSet<SubscriptionItem> getLocalSubscriptions(@NotNull String subscriber, @NotNull String topic);

    @NotNull
    ListenableFuture<Void> cleanupAsync();

    @NotNull
    ListenableFuture<PublishItem> getSubscription(@NotNull String subscriberId, @NotNull String topic);

    /**
     * Synchronous lookup for one subscriber and topic that may return null, unlike the other
     * getters here, which are all non-null.
     */
    @Nullable
    PublishItem getLocalSubscription(@NotNull String subscriberId, @NotNull String topic);

    @NotNull
    ImmutableSet<String> getLocalSubscribersOfType(@NotNull String topic, @NotNull SubscriberFilter subType);

    @NotNull
    ImmutableSet<String> getLocalSubscribersOfTypeStrict(@NotNull String topic, @NotNull SubscriberFilter subType);
}
