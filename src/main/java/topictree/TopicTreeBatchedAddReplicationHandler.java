/*
 * Applies a batch of subscriptions of one subscriber, sent by another node, to the local topic
 * tree through addLocalSubscriptions, and answers with plain success.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeBatchedAddReplicationRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a batch of replicated subscription adds to the local topic tree.
 */
@LazySingleton
public class TopicTreeBatchedAddReplicationHandler implements RequestHandler<TopicTreeBatchedAddReplicationRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeBatchedAddReplicationHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeBatchedAddReplicationRequest request, final RequestResponse response, final String sender) {
        // Nothing of the call's outcome goes back to the sender; success follows its return, and
        // an exception skips the answer.
        topicTreeService.addLocalSubscriptions(request.getSubscriber(), request.getSubscriptions());
        response.sendSuccess();
    }
}
