package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeGetSubscriberTopicResult;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the local subscribers of the requested type for the topic, by the strict lookup of the tree.
 */
@LazySingleton
public class TopicTreeGetSubscriberTopicHandler implements RequestHandler<TopicTreeGetSubscriberTopicRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeGetSubscriberTopicHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeGetSubscriberTopicRequest request, final RequestResponse response, final String sender) {
        response.send(new TopicTreeGetSubscriberTopicResult(topicTreeService.getLocalSubscribersOfTypeStrict(request.getSegmentKey(), request.getFilter())));
    }
}
