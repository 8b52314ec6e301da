/*
 * Applies a subscription removal replicated from another node. The request's timestamp and vector
 * clock are passed with the client id and topic. The removal is therefore stored at the sender's
 * values, not at this node's time.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionRemoveReplicationRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated subscription removal at the sender's time and vector clock.
 */
@LazySingleton
public class ClientSessionSubscriptionRemoveReplicationHandler implements RequestHandler<ClientSessionSubscriptionRemoveReplicationRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionRemoveReplicationHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionRemoveReplicationRequest request, final RequestResponse response, final String sender) {
        // Same store call shape as the replicated add: timestamp, vector clock, client id, topic.
        // Only the store method differs.
        response.send(subscriptionStore.unsubscribeAt(request.getTimestamp(), request.getVectorClock(), request.getClientId(), request.getTopic()));
    }
}
