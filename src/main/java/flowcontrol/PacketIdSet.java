package flowcontrol;

import com.google.common.collect.ImmutableSet;

import annotations.NotNull3;

/**
 * Transport class for the packet ids fetched in {@link DefaultAsyncMessageFlow}.
 */
public class PacketIdSet {

    @NotNull3
    private final ImmutableSet<Integer> packetIds;

    /**
     * Named wrapper so the set can be given as the reply type of a cluster fetch request.
     */
    public PacketIdSet(@NotNull3 final ImmutableSet<Integer> packetIds) {
        this.packetIds = packetIds;
    }

    @NotNull3
    public ImmutableSet<Integer> getPacketIds() {
        return packetIds;
    }
}
