package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.ClientSessionSubscriptionReplicationRequest;
import app.model.SessionSubscriptionRequest;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import futures.FutureUtils;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Takes over the subscriptions of the clients another node hands to this one (a join or merge):
 * each client's subscriptions replace those held here, at the sender's time and vector clock.
 */
@LazySingleton
public class SessionSubscriptionHandler implements RequestHandler<SessionSubscriptionRequest> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    SessionSubscriptionHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final SessionSubscriptionRequest request, final RequestResponse response, final String sender) {
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final ClientSessionSubscriptionReplicationRequest client : request.getRequests()) {
            futures.add(subscriptionStore.replaceSubscriptions(client.getClientId(), client.getTopics(),
                    client.getVectorClock(), client.getTimestamp()));
        }
        response.send(FutureUtils.mergeAll(futures.build()));
    }
}
