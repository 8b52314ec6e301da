package queue;

import annotations.NotNull3;

import app.binding.ResolvedSharedSubscription;

import com.google.common.collect.ImmutableSet;

import request.FlowDescriptor;

/**
 * Adds topic filters for a client (applied by app.dispatch2.SubscriptionHandler).
 */
public class SubscriptionRequest implements FlowDescriptor {

    @NotNull3
    private final String clientId;
    private final boolean shared;
    @NotNull3
    private final ImmutableSet<ResolvedSharedSubscription> topicFilters;

    public SubscriptionRequest(@NotNull3 final String clientId, final boolean shared,
                               @NotNull3 final ImmutableSet<ResolvedSharedSubscription> topicFilters) {
        this.clientId = clientId;
        this.shared = shared;
        this.topicFilters = topicFilters;
    }

    @NotNull3
    public String getClientId() {
        return clientId;
    }

    public boolean getShared() {
        return shared;
    }

    @NotNull3
    public ImmutableSet<ResolvedSharedSubscription> getTopicFilters() {
        return topicFilters;
    }

    @Override
    @NotNull3
    public String getKey() {
        return clientId;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "SubscriptionRequest";
    }
}
