/*
 * Clears cached shared-subscription data for each resolved subscription in the request. Each entry
 * is turned into a string key from its share name and topic. That key is passed to both
 * invalidation calls on the shared subscription manager, and a plain success reply follows.
 */
package app.subscription;

import app.binding.ResolvedSharedSubscription;
import app.binding.SharedSubscriptionManager;
import app.dispatch.RequestHandler;
import app.model.InvalidateSharedSubscriptionCacheRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Drops the cached subscribers and subscriptions of the shared subscriptions named in the request, so the next lookup reads them again.
 */
@LazySingleton
public class InvalidateSharedSubscriptionCacheHandler implements RequestHandler<InvalidateSharedSubscriptionCacheRequest> {

    private final SharedSubscriptionManager sharedSubscriptionManager;

    @Inject
    InvalidateSharedSubscriptionCacheHandler(final SharedSubscriptionManager sharedSubscriptionManager) {
        this.sharedSubscriptionManager = sharedSubscriptionManager;
    }

    @Override
    public void handle(final InvalidateSharedSubscriptionCacheRequest request, final RequestResponse response, final String sender) {
        // An empty subscription list skips the loop, and success is sent without invalidating
        // anything.
        for (final ResolvedSharedSubscription subscription : request.getSubscriptions()) {
            // Builds the key as share name, a slash, then topic. For example, share name "g1" and
            // topic "a/b" give "g1/a/b".
            final String sharedSubscription = subscription.getShareName() + "/" + subscription.getSubscription().getTopic();
            sharedSubscriptionManager.invalidateSubscribers(sharedSubscription);
            // Both caches are invalidated under the same key, so the subscriber and subscription
            // entries for a shared subscription are dropped together.
            sharedSubscriptionManager.invalidateSubscriptions(sharedSubscription);
        }
        // Success is sent only after every entry is processed. If an invalidation call throws,
        // this line is never reached.
        response.sendSuccess();
    }
}
