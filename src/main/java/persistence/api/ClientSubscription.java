package persistence.api;

import annotations.NotNull3;

/**
 * Immutable pairing of a client id with one topic. Both are required to be non-null.
 */
public class ClientSubscription {

    @NotNull3
    private final String clientId;

    @NotNull3
    private final String topic;

    public ClientSubscription(
            @NotNull3 final String clientId,
            @NotNull3 final String topic
    ) {
        this.clientId = clientId;
        this.topic = topic;
    }

    @NotNull3
    public String getClientId() {
        return clientId;
    }

    @NotNull3
    public String getTopic() {
        return topic;
    }
}
