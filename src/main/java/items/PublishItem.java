package items;

import annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The receivers that one topic filter gives for a published topic. An individual item holds the one
 * subscriber of a plain subscription; a shared item holds the members of one shared group, and its
 * topic is the group key {@code group/filter}. The QoS is the highest granted one.
 */
public class PublishItem {

    @NotNull
    private final String topic;
    @NotNull
    private List<String> subscribers;
    private byte qos;
    private final boolean individual;

    public PublishItem(@NotNull final String topic, @NotNull final List<String> subscribers, final byte qos,
                       final boolean individual) {
        this.topic = topic;
        this.subscribers = new ArrayList<>(subscribers);
        this.qos = qos;
        this.individual = individual;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public List<String> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(@NotNull final List<String> subscribers) {
        this.subscribers = subscribers;
    }

    public byte getQos() {
        return qos;
    }

    public void setQos(final byte qos) {
        this.qos = qos;
    }

    public boolean isIndividual() {
        return individual;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PublishItem)) {
            return false;
        }
        final PublishItem that = (PublishItem) o;
        return qos == that.qos && individual == that.individual && topic.equals(that.topic)
                && subscribers.equals(that.subscribers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, subscribers, qos, individual);
    }

    @Override
    public String toString() {
        return "PublishItem{" + topic + ", " + subscribers + ", qos=" + qos + ", individual=" + individual + '}';
    }
}
