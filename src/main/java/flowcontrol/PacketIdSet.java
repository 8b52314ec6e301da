package flowcontrol;

import com.google.common.collect.ImmutableSet;

import annotations.NotNull;

/**
 * Transport class for the packet ids fetched in {@link DefaultAsyncMessageFlow}.
 */
public class PacketIdSet {

    @NotNull
    private final ImmutableSet<Integer> packetIds;

    /**
     * Named wrapper so the set can be given as the reply type of a cluster fetch request.
     */
    public PacketIdSet(@NotNull final ImmutableSet<Integer> packetIds) {
        this.packetIds = packetIds;
    }

    @NotNull
    public ImmutableSet<Integer> getPacketIds() {
        return packetIds;
    }
}
