/*
 * Snapshot holder returned by SessionStore.createSnapshot, bundling client ids, per-topic
 * versioned values and client-topic subscription entries.
 */
package persistence.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import common.Versioned;
import clientsession.AttributeValue;

import annotations.NotNull;

public class RetainedState {
    @NotNull
    private final Set<String> clientIds;

    @NotNull
    private final Map<String, Versioned<AttributeValue>> resultsByTopic;

    @NotNull
    private final List<ClientSubscription> entries;

    /**
     * Keeps the given collections as passed, without copying, and the getters hand back those same
     * references, so later changes on either side show through.
     */
    public RetainedState(
            @NotNull final Set<String> clientIds,
            @NotNull final Map<String, Versioned<AttributeValue>> resultsByTopic,
            @NotNull final List<ClientSubscription> entries) {
        this.clientIds = clientIds;
        this.resultsByTopic = resultsByTopic;
        this.entries = entries;
    }

    @NotNull
    public Set<String> getClientIds() {
        return clientIds;
    }

    @NotNull
    public Map<String, Versioned<AttributeValue>> getResultsByTopic() {
        return resultsByTopic;
    }

    @NotNull
    public List<ClientSubscription> getEntries() {
        return entries;
    }
}
