package summary;

/**
 * A message count at a point in time.
 */
public class MessageCount {

    private final long timestamp;
    private final long count;

    public MessageCount(final long timestamp, final long count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCount() {
        return count;
    }
}
