/*
 * An immutable snapshot of this node's traffic counters: received and sent bytes and received and
 * sent MQTT messages, fixed at construction and read through getters.
 */
package summary;

/**
 * Bytes and MQTT messages this node has received and sent.
 */
public class NetworkStats {

    private final long bytesReceived;
    private final long bytesSent;
    private final long messagesReceived;
    private final long messagesSent;

    /**
     * Values are stored as given, with no check for negative counts.
     */
    public NetworkStats(final long bytesReceived, final long bytesSent, final long messagesReceived, final long messagesSent) {
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.messagesReceived = messagesReceived;
        this.messagesSent = messagesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public long getMessagesSent() {
        return messagesSent;
    }
}
