package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberFilterResult;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the local subscribers of the requested type for the topic (the request carries the topic as its segment key).
 */
@LazySingleton
public class TopicTreeGetSubscriberFilterHandler implements RequestHandler<TopicTreeGetSubscriberFilterRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeGetSubscriberFilterHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeGetSubscriberFilterRequest request, final RequestResponse response, final String sender) {
        response.send(new TopicTreeGetSubscriberFilterResult(topicTreeService.getLocalSubscribersOfType(request.getSegmentKey(), request.getFilter())));
    }
}
