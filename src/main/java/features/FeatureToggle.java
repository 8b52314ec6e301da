package features;

/**
 * Switches a feature on or off for the node's lifetime; the publish overload protection is chosen
 * by it (see PublishCreditServiceProvider).
 */
public class FeatureToggle {

    private final boolean enabled;

    public FeatureToggle(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
