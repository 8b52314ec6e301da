package topictree;

import app.dispatch.RequestHandler;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeSnapshot;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Adds a batch of subscriptions of one subscriber whose segments this node owns, and answers with a snapshot of the added subscriptions.
 */
@LazySingleton
public class TopicTreeBatchedAddHandler implements RequestHandler<TopicTreeBatchedAddRequest> {

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeBatchedAddHandler(final TopicTreeService topicTreeService) {
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(final TopicTreeBatchedAddRequest request, final RequestResponse response, final String sender) {
        response.send(Futures.transform(topicTreeService.addSubscriptionList(request.getSubscriber(), request.getSubscriptions()),
                TopicTreeSnapshot::new, MoreExecutors.directExecutor()));
    }
}
