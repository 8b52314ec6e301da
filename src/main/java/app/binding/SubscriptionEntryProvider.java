/*
 * Injection provider that serves ClientSessionPersistence by delegating to an injected provider of
 * ClientSessionPersistenceImpl; get and getEntry return the same thing.
 */
package app.binding;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class SubscriptionEntryProvider implements Provider<ClientSessionPersistence> {

    private final Provider<ClientSessionPersistenceImpl> delegate;

    @Inject
    public SubscriptionEntryProvider(final Provider<ClientSessionPersistenceImpl> delegate) {
        this.delegate = delegate;
    }

    public ClientSessionPersistence getEntry() {
            // Asks the delegate on every call, so whether callers share one instance depends on
            // how the delegate is bound.
            return delegate.get();
    }

    @Override
    public ClientSessionPersistence get() {
        return getEntry();
    }
}
