package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeAddRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Adds a subscription to the topic tree on the node that owns its segment (the tree is changed here and replicated) and answers with the added subscription.
 */
@LazySingleton
public class TopicTreeAddHandler implements RequestHandler<TopicTreeAddRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeAddHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeAddRequest request, final RequestResponse response, final String sender) {
        response.send(topicTreeService.addSubscription(request.getSubscriber(), request.getTopic(), request.getPriority(), request.getTag()));
    }
}
