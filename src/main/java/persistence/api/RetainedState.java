package persistence.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import common.Versioned;
import clientsession.AttributeValue;

import annotations.NotNull3;

/**
 * Holds the three collections exactly as passed. Nothing is copied, so later changes made by the
 * caller show through the getters.
 */
public class RetainedState {
    @NotNull3
    private final Set<String> clientIds;

    @NotNull3
    private final Map<String, Versioned<AttributeValue>> resultsByTopic;

    @NotNull3
    private final List<ClientSubscription> entries;

    public RetainedState(
            @NotNull3 final Set<String> clientIds,
            @NotNull3 final Map<String, Versioned<AttributeValue>> resultsByTopic,
            @NotNull3 final List<ClientSubscription> entries) {
        this.clientIds = clientIds;
        this.resultsByTopic = resultsByTopic;
        this.entries = entries;
    }

    @NotNull3
    public Set<String> getClientIds() {
        return clientIds;
    }

    @NotNull3
    public Map<String, Versioned<AttributeValue>> getResultsByTopic() {
        return resultsByTopic;
    }

    @NotNull3
    public List<ClientSubscription> getEntries() {
        return entries;
    }
}
