/*
 * Carries a client id, a shared flag and a set of resolved shared subscriptions, all fixed when
 * the object is built. getKey returns the client id, so all subscription requests of one client
 * get the same key.
 */
package queue;

import annotations.NotNull;

import app.binding.ResolvedSharedSubscription;

import com.google.common.collect.ImmutableSet;

import request.FlowDescriptor;

/**
 * Adds topic filters for a client (applied by app.dispatch2.SubscriptionHandler).
 */
public class SubscriptionRequest implements FlowDescriptor {

    @NotNull
    private final String clientId;
    private final boolean shared;
    /**
     * An ImmutableSet, so equal subscriptions appear only once; an empty set is also accepted.
     */
    @NotNull
    private final ImmutableSet<ResolvedSharedSubscription> topicFilters;

    public SubscriptionRequest(@NotNull final String clientId, final boolean shared,
                               @NotNull final ImmutableSet<ResolvedSharedSubscription> topicFilters) {
        this.clientId = clientId;
        this.shared = shared;
        this.topicFilters = topicFilters;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the primitive flag, so the result is never null.
     */
    public boolean getShared() {
        return shared;
    }

    @NotNull
    public ImmutableSet<ResolvedSharedSubscription> getTopicFilters() {
        return topicFilters;
    }

    @Override
    @NotNull
    public String getKey() {
        return clientId;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "SubscriptionRequest";
    }
}
