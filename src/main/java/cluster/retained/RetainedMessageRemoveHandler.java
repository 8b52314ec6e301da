package cluster.retained;

import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageRemoveRequest;
import app.snapshot.RetainedMessageReplicateRemoveRequest;
import app.store.RetainedMessagePageStore;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import futures.FutureUtils;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes the retained message of a topic from the retained message store of its owner and replicas.
 */
@LazySingleton
public class RetainedMessageRemoveHandler implements RequestHandler<RetainedMessageRemoveRequest> {

    private final RetainedMessagePageStore pageStore;

    @Inject
    RetainedMessageRemoveHandler(final RetainedMessagePageStore pageStore) {
        this.pageStore = pageStore;
    }

    @Override
    public void handle(final RetainedMessageRemoveRequest request, final RequestResponse response, final String sender) {
        pageStore.replicate(request.getTopic(), new RetainedMessageReplicateRemoveRequest(request.getTopic()));
        response.send(FutureUtils.toVoid(pageStore.removeAsync(request.getTopic())));
    }
}
