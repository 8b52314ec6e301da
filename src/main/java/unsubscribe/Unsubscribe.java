/*
 * Immutable value: the constructor takes a snapshot of the filter list, and the getters return the
 * stored values.
 */
package unsubscribe;

import annotations.NotNull;
import com.google.common.collect.ImmutableList;
import packets.Packet;

import java.util.List;

/**
 * An MQTT UNSUBSCRIBE packet: its packet identifier and the topic filters to remove.
 */
public class Unsubscribe implements Packet {

    private final int packetIdentifier;
    private final ImmutableList<String> topicFilters;

    public Unsubscribe(final int packetIdentifier, @NotNull final List<String> topicFilters) {
        this.packetIdentifier = packetIdentifier;
        // copyOf takes a snapshot of the caller's list, so later changes to it do not reach the
        // packet; it throws on a null element.
        this.topicFilters = ImmutableList.copyOf(topicFilters);
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull ImmutableList<String> getTopicFilters() {
        return topicFilters;
    }
}
