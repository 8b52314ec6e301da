package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import messages.TopicTreeRemoveSubscriptionRequest;
import tree.TopicTreeApi;

/**
 * Answer to the replication of one removed subscription. A node that left needs no replication, so
 * that ends the request without error.
 */
public class ForwardRemoveHandler extends AsyncRequest<Void, TopicTreeRemoveSubscriptionRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public ForwardRemoveHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onUnavailable() {
        resultFuture.set(null);
    }
}
