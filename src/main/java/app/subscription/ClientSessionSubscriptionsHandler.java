/*
 * Answers a query for one client's subscriptions. The client id goes to the subscription store.
 * Whatever the store returns is sent on the response.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionsRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the stored subscriptions of a client.
 */
@LazySingleton
public class ClientSessionSubscriptionsHandler implements RequestHandler<ClientSessionSubscriptionsRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionsHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionsRequest request, final RequestResponse response, final String sender) {
        // Read-only: the store is only queried here, and the sender argument is not used.
        response.send(subscriptionStore.getSubscriptions(request.getClientId()));
    }
}
