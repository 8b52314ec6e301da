/*
 * Answers a lookup keyed by a shared topic. The request's shared topic goes to the store's
 * fetchRetained. Whatever that returns is sent back on the response.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.SubscriptionLookupRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the members stored for a shared subscription.
 */
@LazySingleton
public class SubscriptionLookupHandler implements RequestHandler<SubscriptionLookupRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    SubscriptionLookupHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final SubscriptionLookupRequest request, final RequestResponse response, final String sender) {
        // The shared topic from the request is the only input. The sender argument is not used.
        response.send(subscriptionStore.fetchRetained(request.getSharedTopic()));
    }
}
