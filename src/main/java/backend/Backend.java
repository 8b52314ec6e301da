package backend;

/**
 * An entry kept in a client queue: a PUBLISH or a PUBREL, under its packet identifier (0 when it
 * has none).
 */
public interface Backend {

    int getPacketId();

    void setPacketId(int packetId);
}
