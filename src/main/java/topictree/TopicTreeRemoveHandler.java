package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes a subscription from the topic tree on the node that owns its segment; the removal is replicated.
 */
@LazySingleton
public class TopicTreeRemoveHandler implements RequestHandler<TopicTreeRemoveRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeRemoveHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeRemoveRequest request, final RequestResponse response, final String sender) {
        response.send(topicTreeService.removeSubscription(request.getSubscriberId(), request.getTopic(), request.getSharedGroupId()));
    }
}
