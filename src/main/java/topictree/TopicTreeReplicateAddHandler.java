/*
 * Applies one subscription add that another node replicated, storing it in the local topic tree
 * and answering with plain success.
 */
package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeReplicateAddRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated subscription add to the local topic tree.
 */
@LazySingleton
public class TopicTreeReplicateAddHandler implements RequestHandler<TopicTreeReplicateAddRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeReplicateAddHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeReplicateAddRequest request, final RequestResponse response, final String sender) {
        // The segment key is taken from the request as is, not derived here from the topic;
        // priority and tag also pass through unchanged.
        topicTreeService.addLocalSubscriptionRecord(request.getSubscriber(), request.getTopic(), request.getSegmentKey(),
                request.getPriority(), request.getTag());
        // Sent only after the record is stored; an exception from the service skips it.
        response.sendSuccess();
    }
}
