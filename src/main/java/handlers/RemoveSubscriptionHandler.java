package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeRemoveRequest;
import tree.TopicTreeApi;

/**
 * Answer to a removal sent to the node owning the segment. When that node is not (or no longer)
 * responsible, the removal is routed again.
 */
public class RemoveSubscriptionHandler extends AsyncRequest<Void, TopicTreeRemoveRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public RemoveSubscriptionHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        schedule(() -> resultFuture.setFuture(topicTree.removeSubscription(
                request.getSubscriberId(), request.getTopic(), request.getSharedGroupId())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
