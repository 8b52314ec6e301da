package tracing;

import options.MutableOption;
import packets.Packet;

/**
 * Receives every packet that passes the node, together with the client it belongs to and the
 * stage at which it was seen.
 */
public interface RecordingListener {

    /**
     * Where a packet was seen: received from the client, or sent to it.
     */
    enum ListenerStage {
        INBOUND, OUTBOUND
    }

    /**
     * @param publish the client the packet belongs to
     * @param packet  the packet
     * @param context the stage at which the packet was seen
     */
    void onPacket(MutableOption publish, Packet packet, ListenerStage context);
}
