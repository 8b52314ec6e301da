/*
 * Handles a request to remove one subscription of a client. The client id and topic go to the
 * subscription store's unsubscribe. Its result is sent back on the response.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes a subscription from the stored subscriptions of a client.
 */
@LazySingleton
public class ClientSessionSubscriptionRemoveHandler implements RequestHandler<ClientSessionSubscriptionRemoveRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionRemoveHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionRemoveRequest request, final RequestResponse response, final String sender) {
        // The store's result is forwarded as is. Whatever it returns for a topic the client never
        // subscribed to is what the caller receives.
        response.send(subscriptionStore.unsubscribe(request.getClientId(), request.getTopic()));
    }
}
