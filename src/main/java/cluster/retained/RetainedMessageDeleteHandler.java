package cluster.retained;

import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageDeleteRequest;
import app.store.AsyncPageStore;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import futures.FutureUtils;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Deletes the retained message of a topic from the local retained message store.
 */
@LazySingleton
public class RetainedMessageDeleteHandler implements RequestHandler<RetainedMessageDeleteRequest> {

    private final AsyncPageStore pageStore;

    @Inject
    RetainedMessageDeleteHandler(final AsyncPageStore pageStore) {
        this.pageStore = pageStore;
    }

    @Override
    public void handle(final RetainedMessageDeleteRequest request, final RequestResponse response, final String sender) {
        response.send(FutureUtils.toVoid(pageStore.removeAsync(request.getTopic())));
    }
}
