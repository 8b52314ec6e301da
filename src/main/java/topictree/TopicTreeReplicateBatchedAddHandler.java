/*
 * Applies a replicated batch of subscription adds for one subscriber to the local topic tree and
 * answers with plain success.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated batch of subscription adds to the local topic tree.
 */
@LazySingleton
public class TopicTreeReplicateBatchedAddHandler implements RequestHandler<TopicTreeReplicateBatchedAddRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeReplicateBatchedAddHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeReplicateBatchedAddRequest request, final RequestResponse response, final String sender) {
        // The same call the batched add replication handler makes, so both request types change
        // the local tree alike.
        topicTreeService.addLocalSubscriptions(request.getSubscriber(), request.getSubscriptions());
        // Success carries no result of the add; an exception from the service skips it.
        response.sendSuccess();
    }
}
