/*
 * Holds the return code of a CONNECT answer and whether the server reports a present session. Both
 * values are fixed at construction.
 */
package packet;

import annotations.NotNull;
import packets.Packet;

/**
 * The answer to a CONNECT.
 */
public class ConnackPacket implements Packet {

    private final @NotNull ReturnCode returnCode;
    private final boolean sessionPresent;

    public ConnackPacket(final @NotNull ReturnCode returnCode, final boolean sessionPresent) {
        this.returnCode = returnCode;
        this.sessionPresent = sessionPresent;
    }

    /**
     * Shorthand that sets sessionPresent to false.
     */
    public ConnackPacket(final @NotNull ReturnCode returnCode) {
        this(returnCode, false);
    }

    public @NotNull ReturnCode getReturnCode() {
        return returnCode;
    }

    public boolean isSessionPresent() {
        return sessionPresent;
    }
}
