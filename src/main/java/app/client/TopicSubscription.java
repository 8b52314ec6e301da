package app.client;

import annotations.NotNull;

import java.util.Objects;

/**
 * One subscription of a client: the client id and the topic filter it subscribed to.
 */
public class TopicSubscription {

    private final @NotNull String clientId;
    private final @NotNull String topic;

    private final boolean connected;

    public TopicSubscription(@NotNull final String clientId, @NotNull final String topic) {
        this(clientId, topic, false);
    }

    public TopicSubscription(@NotNull final String clientId, @NotNull final String topic, final boolean connected) {
        this.clientId = clientId;
        this.topic = topic;
        this.connected = connected;
    }

    /**
     * Whether the client was connected when the row was read (the client list's connection status).
     */
    public boolean isConnected() {
        return connected;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TopicSubscription that = (TopicSubscription) o;
        return clientId.equals(that.clientId) && topic.equals(that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, topic);
    }
}
