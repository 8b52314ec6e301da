/*
 * Request pairing a client id with a set of ResolvedSharedSubscriptions; the getters return the
 * stored references, and name() gives a fixed label. Unlike the FlowDescriptor types here, it
 * implements plain Request and defines no key().
 */
package app.model;

import annotations.NotNull;
import com.google.common.collect.ImmutableSet;
import app.binding.ResolvedSharedSubscription;
import request.Request;

public class InvalidateSharedSubscriptionCacheRequest implements Request {

    @NotNull
    private final String clientId;

    /**
     * An ImmutableSet, so the set cannot be changed through getSubscriptions().
     */
    @NotNull
    private final ImmutableSet<ResolvedSharedSubscription> subscriptions;

    public InvalidateSharedSubscriptionCacheRequest(@NotNull String clientId,
                                                    @NotNull ImmutableSet<ResolvedSharedSubscription> subscriptions) {
        this.clientId = clientId;
        this.subscriptions = subscriptions;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public ImmutableSet<ResolvedSharedSubscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    @NotNull
    public String name() {
        return "InvalidateSharedSubscriptionCacheRequest";
    }
}
