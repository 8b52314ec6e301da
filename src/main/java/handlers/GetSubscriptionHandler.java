package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import items.PublishItem;
import messages.TopicTreeGetSubscriptionRequest;
import tree.TopicTreeApi;

/**
 * Answer to the lookup of one subscription on the node owning the segment. When that node is not
 * responsible or gone, the lookup is answered from this node's tree.
 */
public class GetSubscriptionHandler extends AsyncRequest<PublishItem, TopicTreeGetSubscriptionRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public GetSubscriptionHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        executeLocally(() -> resultFuture.set(topicTree.getLocalSubscription(request.getSubscriberId(), request.getTopic())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
