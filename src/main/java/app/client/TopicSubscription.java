package app.client;

import annotations.NotNull3;

import java.util.Objects;

/**
 * One subscription of a client: the client id and the topic filter it subscribed to.
 */
public class TopicSubscription {

    private final @NotNull3 String clientId;
    private final @NotNull3 String topic;

    private final boolean connected;

    public TopicSubscription(@NotNull3 final String clientId, @NotNull3 final String topic) {
        this(clientId, topic, false);
    }

    public TopicSubscription(@NotNull3 final String clientId, @NotNull3 final String topic, final boolean connected) {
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

    public @NotNull3 String getClientId() {
        return clientId;
    }

    public @NotNull3 String getTopic() {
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
