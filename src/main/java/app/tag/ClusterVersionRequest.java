package app.tag;

/**
 * Tells a node the timestamp a type (a node or a data type) was last seen at.
 */
public class ClusterVersionRequest implements ClusterMessage {

    private final String type;
    private final long timestamp;

    public ClusterVersionRequest(final String type, final long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
