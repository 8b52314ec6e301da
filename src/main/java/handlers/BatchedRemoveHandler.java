package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import tree.TopicTreeApi;

import com.google.common.collect.ImmutableSet;

/**
 * Answer to a batch of removals sent to the node owning their segments. When that node is not (or
 * no longer) responsible, the batch is routed again.
 */
public class BatchedRemoveHandler extends AsyncRequest<Void, TopicTreeBatchedRemoveRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public BatchedRemoveHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        schedule(() -> resultFuture.setFuture(topicTree.removeSubscriptions(
                request.getSubscriber(), ImmutableSet.copyOf(request.getTopicFilters()))));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
