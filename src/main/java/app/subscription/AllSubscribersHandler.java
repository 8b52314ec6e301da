package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.AllSubscribersRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the next chunk of the stored subscriptions under the given key, from the given cursor.
 */
@LazySingleton
public class AllSubscribersHandler implements RequestHandler<AllSubscribersRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    AllSubscribersHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final AllSubscribersRequest request, final RequestResponse response, final String sender) {
        response.send(subscriptionStore.fetchSubscriptionsByKey(request.getClientId(), request.getSubscriber()));
    }
}
