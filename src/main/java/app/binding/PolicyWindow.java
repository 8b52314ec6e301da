/*
 * Bundles a VectorClock policy with an optional expiry and an optional bound AttributeValue; the
 * constructor stores all three as given and the getters return them unchanged.
 */
package app.binding;

import clientsession.AttributeValue;
import clock.VectorClock;

public class PolicyWindow {
    private final VectorClock policy;
    /**
     * Null when no expiry was given, and auto-unboxing a null Long throws NullPointerException.
     */
    private final Long expiry;
    private final AttributeValue bound;

    public PolicyWindow(final VectorClock policy, final @annotations.Nullable Long expiry, @annotations.Nullable AttributeValue bound) {
        this.policy = policy;
        this.expiry = expiry;
        this.bound = bound;
    }

    public VectorClock getPolicy() {
        return policy;
    }

    public Long getExpiry() {
        return expiry;
    }

    public AttributeValue getBound() {
        return bound;
    }
}
