/*
 * Handles a request to add one subscription for a client. The request's client id and topic go
 * straight to the injected subscription store. The store's result is sent back on the response
 * unchanged.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionAddRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Adds a subscription to the stored subscriptions of a client and answers with the result.
 */
@LazySingleton
public class ClientSessionSubscriptionAddHandler implements RequestHandler<ClientSessionSubscriptionAddRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionAddHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionAddRequest request, final RequestResponse response, final String sender) {
        // The sender argument plays no part; only the client id and topic reach the store.
        response.send(subscriptionStore.subscribe(request.getClientId(), request.getTopic()));
    }
}
