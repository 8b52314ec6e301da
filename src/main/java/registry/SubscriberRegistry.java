/*
 * Finds the local subscribers of one topic filter that belong to a given share name by walking the
 * topic tree, then wraps the result in an already completed future.
 */
package registry;

import annotations.NotNull;
import items.SubscriptionItem;
import subscriber.Subscriber;
import tree.TopicTreeApi;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * The members of a shared subscription group, read from the topic tree.
 */
@LazySingleton
public class SubscriberRegistry {

    @NotNull
    private final TopicTreeApi topicTree;

    @Inject
    public SubscriberRegistry(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @NotNull
    public ListenableFuture<ImmutableSet<Subscriber>> getSharedSubscribers(@NotNull final String shareName,
                                                                           @NotNull final String topicFilter) {
        final ImmutableSet.Builder<Subscriber> result = ImmutableSet.builder();
        // Only subscribers of the SHARED type for exactly this filter are considered, and each one
        // is then checked subscription by subscription.
        for (final String subscriber : topicTree.getLocalSubscribersOfTypeStrict(topicFilter, tree.SubscriberFilter.SHARED)) {
            for (final SubscriptionItem item : topicTree.getLocalSubscriptions(subscriber, topicFilter)) {
                if (shareName.equals(item.getShareName())) {
                    // Each matching item adds an entry with that item's QoS, and the ImmutableSet
                    // builder keeps only one of any entries that compare equal.
                    result.add(new Subscriber(subscriber, item.getQos()));
                }
            }
        }
        return Futures.immediateFuture(result.build());
    }
}
