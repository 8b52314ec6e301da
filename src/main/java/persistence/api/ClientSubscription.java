/*
 * Immutable pair of a client id and a topic, listed as the entries of a RetainedState.
 */
package persistence.api;

import annotations.NotNull;

public class ClientSubscription {

    @NotNull
    private final String clientId;

    @NotNull
    private final String topic;

    public ClientSubscription(
            @NotNull final String clientId,
            @NotNull final String topic
    ) {
        this.clientId = clientId;
        this.topic = topic;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }
}
