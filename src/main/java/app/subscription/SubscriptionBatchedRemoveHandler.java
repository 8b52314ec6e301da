/*
 * Handles a request to remove several subscriptions of one client. The client id and all the
 * request's topics go to the store's unsubscribeAll in a single call. Its result is returned.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.SubscriptionBatchedRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes a batch of subscriptions, given by their topics, from the stored subscriptions of a client.
 */
@LazySingleton
public class SubscriptionBatchedRemoveHandler implements RequestHandler<SubscriptionBatchedRemoveRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    SubscriptionBatchedRemoveHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final SubscriptionBatchedRemoveRequest request, final RequestResponse response, final String sender) {
        // One store call covers the whole batch. The reply is the store's combined result, not one
        // answer per topic.
        response.send(subscriptionStore.unsubscribeAll(request.getClientId(), request.getTopics()));
    }
}
