package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeAddRequest;
import cluster.subscriptions.TopicSubscription;
import tree.TopicTreeApi;

/**
 * Answer to an add sent to the node owning the segment. When that node is not (or no longer)
 * responsible, the add is routed again.
 */
public class AddSubscriptionHandler extends AsyncRequest<TopicSubscription, TopicTreeAddRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public AddSubscriptionHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        schedule(() -> resultFuture.setFuture(topicTree.addSubscription(
                request.getSubscriber(), request.getTopic(), request.getPriority(), request.getTag())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
