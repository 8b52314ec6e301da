/*
 * Pairs a topic with the packet ids stored for it; it is sent to other nodes and returned by
 * batched reads.
 */
package flowcontrol;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

import annotations.NotNull;

/**
 * A topic together with the packet ids stored for it.
 */
public class TopicSubscription {

    @NotNull
    private final String topic;

    @NotNull
    private final ImmutableSet<Integer> packetIds;

    public TopicSubscription(@NotNull String topic, @NotNull ImmutableSet<Integer> packetId) {
        this.topic = topic;
        this.packetIds = packetId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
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
        // Only the topic counts for equality and hash, so instances with equal topics and
        // different packet ids are equal, and an ImmutableSet of them keeps the first one added.
        return topic.equals(that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic);
    }
}
