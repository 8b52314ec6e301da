/*
 * Applies a subscription add that arrived from another node. The request's timestamp and vector
 * clock go to the store along with the client id and topic. The store's result is returned to the
 * caller.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionAddReplicationRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated subscription add at the sender's time and vector clock.
 */
@LazySingleton
public class ClientSessionSubscriptionAddReplicationHandler implements RequestHandler<ClientSessionSubscriptionAddReplicationRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionAddReplicationHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionAddReplicationRequest request, final RequestResponse response, final String sender) {
        // Unlike the plain add handler, the store gets the request's own timestamp and vector
        // clock, so the change is recorded at the sender's values, not at local time.
        response.send(subscriptionStore.subscribeAt(request.getTimestamp(), request.getVectorClock(), request.getClientId(), request.getTopic()));
    }
}
