package topictree;

import app.dispatch.RequestHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messages.TopicTreeGetRequest;
import messaging.RequestResponse;

/**
 * Answers with the subscriptions of one segment of the local topic tree that match the topic.
 */
@LazySingleton
public class TopicTreeGetSubscribersHandler implements RequestHandler<TopicTreeGetRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeGetSubscribersHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeGetRequest request, final RequestResponse response, final String sender) {
        response.send(topicTreeService.getSubscriptionsInSegment(request.getKey(), request.getTopic()));
    }
}
