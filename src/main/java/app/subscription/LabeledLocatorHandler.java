package app.subscription;

import app.binding.SubscriptionStore;
import app.dispatch.RequestHandler;
import app.model.LabeledLocator;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes the subscription of the named client to the topic filter the locator carries as its key.
 */
@LazySingleton
public class LabeledLocatorHandler implements RequestHandler<LabeledLocator> {

    private final SubscriptionStore subscriptionStore;

    @Inject
    LabeledLocatorHandler(final SubscriptionStore subscriptionStore) {
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void handle(final LabeledLocator request, final RequestResponse response, final String sender) {
        response.send(subscriptionStore.unsubscribe(request.getName(), request.getKey()));
    }
}
