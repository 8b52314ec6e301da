/*
 * Holds a decoded SUBSCRIBE packet: its packet identifier and an immutable copy of the requested
 * subscriptions, in the order given.
 */
package subscribe;

import annotations.NotNull;
import com.google.common.collect.ImmutableList;
import packets.Packet;
import subscription.Subscription;

import java.util.List;

/**
 * An MQTT SUBSCRIBE packet: its packet identifier and the subscriptions it asks for.
 */
public class Subscribe implements Packet {

    private final int packetIdentifier;
    private final ImmutableList<Subscription> subscriptions;

    public Subscribe(final int packetIdentifier, @NotNull final List<Subscription> subscriptions) {
        this.packetIdentifier = packetIdentifier;
        // Copied so that later changes to the caller's list don't show. Guava rejects a null
        // element with NullPointerException.
        this.subscriptions = ImmutableList.copyOf(subscriptions);
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull ImmutableList<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
