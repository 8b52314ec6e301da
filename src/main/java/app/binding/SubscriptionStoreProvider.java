/*
 * Injection provider that serves SubscriptionStore by delegating to an injected provider of
 * SubscriptionStoreImpl; get and getSubscriptionStore both return what the delegate gives.
 */
package app.binding;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class SubscriptionStoreProvider implements Provider<SubscriptionStore> {

    private final Provider<SubscriptionStoreImpl> delegate;

    @Inject
    public SubscriptionStoreProvider(final Provider<SubscriptionStoreImpl> delegate) {
        this.delegate = delegate;
    }

    public SubscriptionStore getSubscriptionStore() {
        // Asks the delegate on each call instead of holding an instance in this class.
        return delegate.get();
    }

    @Override
    public SubscriptionStore get() {
        return getSubscriptionStore();
    }
}
