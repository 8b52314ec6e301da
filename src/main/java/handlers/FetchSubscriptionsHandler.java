package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import items.SubscriptionItem;
import messages.TopicTreeGetSubscriptionsRequest;
import tree.TopicTreeApi;

import com.google.common.collect.ImmutableSet;

/**
 * Answer to the lookup of a subscriber's subscriptions on the node owning the segment. When that
 * node is not responsible or gone, the lookup is answered from this node's tree.
 */
public class FetchSubscriptionsHandler extends AsyncRequest<ImmutableSet<SubscriptionItem>, TopicTreeGetSubscriptionsRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public FetchSubscriptionsHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        executeLocally(() -> resultFuture.set(topicTree.getLocalSubscriptions(request.getSubscriberId(), request.getTopic())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
