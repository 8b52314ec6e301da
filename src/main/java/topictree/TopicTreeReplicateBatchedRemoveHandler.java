/*
 * Applies a replicated batch of subscription removals for one subscriber, given as topic filters,
 * to the local topic tree and answers with plain success.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated batch of subscription removals to the local topic tree.
 */
@LazySingleton
public class TopicTreeReplicateBatchedRemoveHandler implements RequestHandler<TopicTreeReplicateBatchedRemoveRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeReplicateBatchedRemoveHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeReplicateBatchedRemoveRequest request, final RequestResponse response, final String sender) {
        // Local removal only; unlike the batched remove handler, the service's outcome is not sent
        // back.
        topicTreeService.removeLocalSubscriptions(request.getSubscriber(), request.getTopicFilters());
        // Reached only after removeLocalSubscriptions returns, so a thrown exception leaves the
        // request without this answer.
        response.sendSuccess();
    }
}
