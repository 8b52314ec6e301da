package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeReplicateAddRequest;
import tree.TopicTreeApi;

/**
 * Answer to the replication of one added subscription. A node that left needs no replication, so
 * that ends the request without error.
 */
public class ForwardAddHandler extends AsyncRequest<Void, TopicTreeReplicateAddRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public ForwardAddHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onUnavailable() {
        resultFuture.set(null);
    }
}
