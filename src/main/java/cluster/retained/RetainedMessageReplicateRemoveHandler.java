package cluster.retained;

import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageReplicateRemoveRequest;
import app.store.AsyncPageStore;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import futures.FutureUtils;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated removal of the retained message of a topic to the local retained message store.
 */
@LazySingleton
public class RetainedMessageReplicateRemoveHandler implements RequestHandler<RetainedMessageReplicateRemoveRequest> {

    private final AsyncPageStore pageStore;

    @Inject
    RetainedMessageReplicateRemoveHandler(final AsyncPageStore pageStore) {
        this.pageStore = pageStore;
    }

    @Override
    public void handle(final RetainedMessageReplicateRemoveRequest request, final RequestResponse response, final String sender) {
        response.send(FutureUtils.toVoid(pageStore.removeAsync(request.getTopic())));
    }
}
