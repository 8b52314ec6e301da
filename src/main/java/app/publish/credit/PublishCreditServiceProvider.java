/*
 * Chooses which credit service is handed out: both selectService and the untyped get return the
 * throttling instance when the feature toggle is enabled, otherwise the noop instance, each
 * obtained from its own injected provider.
 */
package app.publish.credit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import features.FeatureToggle;

/**
 * Responsible for selecting the correct implementation of the PublishCreditService.
 *
 * Provides the throttling implementation when the feature toggle is enabled, otherwise the noop implementation.
 */
@Singleton
public class PublishCreditServiceProvider implements Provider {

    private final Provider<ThrottlingPublishCreditService> throttlingProvider;
    private final Provider<NoopPublishCreditService> noopProvider;
    private final boolean enabled;

    @Inject
    public PublishCreditServiceProvider(final Provider<ThrottlingPublishCreditService> throttlingProvider,
                                        final Provider<NoopPublishCreditService> noopProvider,
                                        final FeatureToggle featureToggle) {
        this.throttlingProvider = throttlingProvider;
        this.noopProvider = noopProvider;
        // The toggle is read only once here, so a later change does not alter which implementation
        // this provider returns.
        this.enabled = featureToggle.isEnabled();
    }

    public PublishCreditService selectService() {
        if (enabled) {
            return throttlingProvider.get();
        } else {
            return noopProvider.get();
        }
    }

    @Override
    public Object get() {
        // The raw Provider contract delegates to selectService, so both entry points make the same
        // choice.
        return selectService();
    }
}
