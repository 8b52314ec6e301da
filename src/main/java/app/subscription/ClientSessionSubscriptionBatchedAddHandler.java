/*
 * Handles a request to add several subscriptions for one client. All the request's topics go to
 * the subscription store in a single call. The store's result is sent back on the response.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionBatchedAddRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Adds a batch of subscriptions to the stored subscriptions of a client and answers with the results.
 */
@LazySingleton
public class ClientSessionSubscriptionBatchedAddHandler implements RequestHandler<ClientSessionSubscriptionBatchedAddRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionBatchedAddHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionBatchedAddRequest request, final RequestResponse response, final String sender) {
        // The whole topic collection goes to one subscribeAll call rather than one subscribe call
        // per topic, so the reply carries a single combined result.
        response.send(subscriptionStore.subscribeAll(request.getClientId(), request.getTopics()));
    }
}
