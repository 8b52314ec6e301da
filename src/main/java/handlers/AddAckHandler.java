package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import tree.TopicTreeApi;

/**
 * Answer to the replication of a batch of added subscriptions. A node that left needs no
 * replication, so that ends the request without error.
 */
public class AddAckHandler extends AsyncRequest<Void, TopicTreeReplicateBatchedAddRequest> {

    @NotNull
    private final TopicTreeApi topicTree;
    private final int distributionLevel;

    public AddAckHandler(@NotNull final TopicTreeApi topicTree, final int distributionLevel) {
        this.topicTree = topicTree;
        this.distributionLevel = distributionLevel;
    }

    @Override
    public void onUnavailable() {
        resultFuture.set(null);
    }
}
