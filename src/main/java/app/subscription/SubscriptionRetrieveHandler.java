/*
 * Answers one page of a walk over the stored subscriptions. The request's cursor goes to the
 * store's fetchSubscriptions. Its result, the next chunk, is sent back.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.SubscriptionRetrieveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Answers with the next chunk of all stored subscriptions, from the given cursor.
 */
@LazySingleton
public class SubscriptionRetrieveHandler implements RequestHandler<SubscriptionRetrieveRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    SubscriptionRetrieveHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final SubscriptionRetrieveRequest request, final RequestResponse response, final String sender) {
        // The caller drives paging by sending the cursor it holds. This handler keeps no paging
        // state between requests.
        response.send(subscriptionStore.fetchSubscriptions(request.getCursor()));
    }
}
