package request;

/**
 * A keyed request stamped with the time (or id) its sender gave it.
 */
public abstract class BaseRequest implements FlowDescriptor {

    private final long timestamp;

    protected BaseRequest(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
