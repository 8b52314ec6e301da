/*
 * Handles a request to drop all stored subscriptions of one client. The client id goes to the
 * store's removeSubscriber. Its result is sent back on the response.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.SubscriptionClearRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes every stored subscription of a client.
 */
@LazySingleton
public class SubscriptionClearHandler implements RequestHandler<SubscriptionClearRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    SubscriptionClearHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final SubscriptionClearRequest request, final RequestResponse response, final String sender) {
        // Only the client id is needed. There is no per-topic list, since removeSubscriber works
        // on the client as a whole.
        response.send(subscriptionStore.removeSubscriber(request.getClientId()));
    }
}
