package tree;

import annotations.NotNull;
import annotations.Nullable;
import common.AttributeScope;
import items.PublishItem;
import items.SubscriptionItem;
import subscription.Subscription;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The local topic tree: subscriptions per topic filter, matched against published topics with the
 * MQTT wildcards {@code +} and {@code #}.
 */
public interface SubscriptionTree {

    /**
     * @return true if the subscriber had no subscription on this filter and group before
     */
    boolean add(@NotNull String subscriber, @NotNull Subscription subscription, byte qos, @Nullable String shareName);

    void remove(@NotNull String subscriber, @NotNull String topic, @Nullable String shareName);

    /**
     * @param segmentsOnly true leaves out the filters whose segment key lies on every node
     */
    @NotNull
    ImmutableSet<PublishItem> matchTopic(@NotNull String topic, boolean segmentsOnly);

    /**
     * The matches among the filters whose segment key lies on every node.
     */
    @NotNull
    ImmutableSet<PublishItem> getTopicEntries(@NotNull String topic);

    @NotNull
    Set<PublishItem> getSubscriptionsForTopic(@NotNull String topic);

    @NotNull
    ImmutableSet<SubscriptionItem> getSubscriptions(@NotNull String subscriber, @NotNull String topic);

    @Nullable
    PublishItem findSubscription(@NotNull String subscriber, @NotNull String topic);

    @NotNull
    ImmutableSet<String> findSubscribers(@NotNull String topic, @NotNull ItemFilter filter);

    /**
     * @param matchWildcards false returns only the subscribers of the filter equal to the topic
     */
    @NotNull
    ImmutableSet<String> findSubscribers(@NotNull String topic, @NotNull ItemFilter filter, boolean matchWildcards);

    void addSegment(@NotNull TopicSegment segment, @NotNull String bucket);

    @NotNull
    ImmutableSet<TopicSegment> matchSegments(@NotNull AttributeScope filter);

    void removeSegments(@NotNull AttributeScope filter);

    /**
     * Marks every subscriber of the tree for the clean-up.
     */
    void cleanupTopics();

    @NotNull
    Set<String> takeTopicsToClean(int max);

    /**
     * Drops every subscription of the given subscribers.
     */
    void removeTopics(@NotNull Set<String> subscribers);

    /**
     * Keeps the given subscribers; they leave the clean-up.
     */
    void restoreTopics(@NotNull Set<String> subscribers);

    interface ItemFilter {
        boolean checkItem(@NotNull SubscriptionItem item);
    }
}
