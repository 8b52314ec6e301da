/*
 * Handles a replicated removal request by dropping the named subscriber's subscription for the
 * topic and shared group from the local tree through TopicTreeService, then replying with success.
 */
package topictree;

import app.dispatch.RequestHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messages.TopicTreeRemoveSubscriptionRequest;
import messaging.RequestResponse;

/**
 * Applies a replicated subscription removal to the local topic tree.
 */
@LazySingleton
public class TopicTreeReplicateRemoveHandler implements RequestHandler<TopicTreeRemoveSubscriptionRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeReplicateRemoveHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeRemoveSubscriptionRequest request, final RequestResponse response, final String sender) {
        // The success reply follows the removal, so if the removal throws, this method sends no
        // reply.
        topicTreeService.removeLocalSubscription(request.getSubscriberId(), request.getTopic(), request.getSharedGroupId());
        response.sendSuccess();
    }
}
