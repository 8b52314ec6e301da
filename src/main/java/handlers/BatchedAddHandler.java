package handlers;

import annotations.NotNull;
import app.response.AsyncRequest;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeSnapshot;
import tree.TopicTreeApi;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Answer to a batch of adds sent to the node owning their segments. When that node is not (or no
 * longer) responsible, the batch is routed again.
 */
public class BatchedAddHandler extends AsyncRequest<TopicTreeSnapshot, TopicTreeBatchedAddRequest> {

    @NotNull
    private final TopicTreeApi topicTree;

    public BatchedAddHandler(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void onNotResponsible() {
        schedule(() -> resultFuture.setFuture(Futures.transform(
                topicTree.addSubscriptions(request.getSubscriber(), ImmutableSet.copyOf(request.getSubscriptions())),
                TopicTreeSnapshot::new, MoreExecutors.directExecutor())));
    }

    @Override
    public void onUnavailable() {
        onNotResponsible();
    }
}
