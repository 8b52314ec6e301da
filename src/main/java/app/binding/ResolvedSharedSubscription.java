package app.binding;

import subscription.Subscription;

/**
 * Represents a shared subscription that has been resolved from an incoming subscription request.
 */
public class ResolvedSharedSubscription {

    private final Subscription subscription;
    /**
     * Holds the result of QosCalculator.calculate, which is derived from the shared,
     * retain-as-published and no-local flags rather than copied from the requested QoS.
     */
    private final byte qos;
    private final String shareName;

    // If shareName == null, this is an unshared subscription
    public ResolvedSharedSubscription(final Subscription subscription,
                                      final byte qos,
                                      final String shareName) {
        this.subscription = subscription;
        this.qos = qos;
        this.shareName = shareName;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public byte getQos() {
        return qos;
    }

    public String getShareName() {
        return shareName;
    }
}
