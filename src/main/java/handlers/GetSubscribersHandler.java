package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import messages.TopicTreeGetRequest;
import topictree.SubscriptionSet;
import tree.TopicTreeApi;

/**
 * Answer to a receiver lookup sent to a node holding the topic's segment. When that node is not
 * responsible or gone, the lookup is answered from this node's tree.
 */
public class GetSubscribersHandler extends AsyncRequest<SubscriptionSet, TopicTreeGetRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public GetSubscribersHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        executeLocally(() -> resultFuture.set(topicTree.getSubscriptionsInSegment(request.getKey(), request.getTopic())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
