/*
 * Removes a batch of topic filters of one subscriber from the topic tree and sends back what
 * removeSubscriptionList returns.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeBatchedRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes a batch of subscriptions of one subscriber whose segments this node owns.
 */
@LazySingleton
public class TopicTreeBatchedRemoveHandler implements RequestHandler<TopicTreeBatchedRemoveRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeBatchedRemoveHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeBatchedRemoveRequest request, final RequestResponse response, final String sender) {
        // The answer is the service's own result rather than plain success, so the sender gets the
        // outcome of the removal itself, unlike the replication handlers.
        response.send(topicTreeService.removeSubscriptionList(request.getSubscriber(), request.getTopicFilters()));
    }
}
