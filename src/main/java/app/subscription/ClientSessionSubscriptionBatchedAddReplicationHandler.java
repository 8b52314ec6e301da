/*
 * Applies a batch of subscription adds replicated from another node. The sender's timestamp and
 * vector clock go to the store with the client id and the full topic collection. The store's
 * result is returned to the caller.
 */
package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionBatchedAddReplicationRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Applies a replicated batch of subscription adds at the sender's time and vector clock.
 */
@LazySingleton
public class ClientSessionSubscriptionBatchedAddReplicationHandler implements RequestHandler<ClientSessionSubscriptionBatchedAddReplicationRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    ClientSessionSubscriptionBatchedAddReplicationHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final ClientSessionSubscriptionBatchedAddReplicationRequest request, final RequestResponse response, final String sender) {
        // Argument order is timestamp, vector clock, client id, topics. The whole batch is applied
        // at one set of sender values rather than one per topic.
        response.send(subscriptionStore.subscribeAllAt(request.getTimestamp(), request.getVectorClock(), request.getClientId(), request.getTopics()));
    }
}
