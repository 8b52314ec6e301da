package flowcontrol;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

import annotations.NotNull3;

/**
 * A topic together with the packet ids stored for it.
 */
public class TopicSubscription {

    @NotNull3
    private final String topic;

    @NotNull3
    private final ImmutableSet<Integer> packetIds;

    public TopicSubscription(@NotNull3 String topic, @NotNull3 ImmutableSet<Integer> packetId) {
        this.topic = topic;
        this.packetIds = packetId;
    }

    @NotNull3
    public String getTopic() {
        return topic;
    }

    @NotNull3
    public ImmutableSet<Integer> getPacketIds() {
        return packetIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicSubscription that = (TopicSubscription) o;
        // Equality and hash use only the topic, so a set of subscriptions keeps one entry per
        // topic whatever its packet ids are.
        return topic.equals(that.topic);
    }

    @Override
    public int hashCode() {
        // Hashes the topic alone to stay consistent with equals.
        return Objects.hash(topic);
    }
}
