package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import tree.TopicTreeApi;

/**
 * Answer to the replication of a batch of removed subscriptions. A node that left needs no replication, so
 * that ends the request without error.
 */
public class RemoveAckHandler extends AsyncRequest<Void, TopicTreeReplicateBatchedRemoveRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public RemoveAckHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onUnavailable() {
        resultFuture.set(null);
    }
}
