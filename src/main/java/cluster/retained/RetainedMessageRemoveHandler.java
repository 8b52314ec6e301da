package cluster.retained;

import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageRemoveRequest;
import app.store.AsyncPageStore;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import futures.FutureUtils;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes the retained message of a topic from the retained message store.
 */
@LazySingleton
public class RetainedMessageRemoveHandler implements RequestHandler<RetainedMessageRemoveRequest> {

    private final AsyncPageStore pageStore;

    @Inject
    RetainedMessageRemoveHandler(final AsyncPageStore pageStore) {
        this.pageStore = pageStore;
    }

    @Override
    public void handle(final RetainedMessageRemoveRequest request, final RequestResponse response, final String sender) {
        response.send(FutureUtils.toVoid(pageStore.removeAsync(request.getTopic())));
    }
}
