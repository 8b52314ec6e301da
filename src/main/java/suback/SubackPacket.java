package suback;

import com.google.common.collect.ImmutableList;

import java.util.List;

import annotations.NotNull;
import packets.Packet;

/**
 * The answer to a SUBSCRIBE: one granted QoS (or 0x80 for a failure) per topic filter.
 */
public class SubackPacket implements Packet {

    private final int packetIdentifier;
    private final @NotNull ImmutableList<Integer> returnCodes;

    public SubackPacket(final int packetIdentifier, final @NotNull List<Integer> returnCodes) {
        this.packetIdentifier = packetIdentifier;
        this.returnCodes = ImmutableList.copyOf(returnCodes);
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull ImmutableList<Integer> getReturnCodes() {
        return returnCodes;
    }
}
