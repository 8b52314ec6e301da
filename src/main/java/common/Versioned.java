package common;

/**
 * A stored value with its version and the time it was written.
 *
 * @param <T> the value type
 */
public class Versioned<T> {

    private final T value;
    private final long version;
    private final long timestamp;

    public Versioned(final T value, final long version, final long timestamp) {
        this.value = value;
        this.version = version;
        this.timestamp = timestamp;
    }

    public T getValue() {
        return value;
    }

    public long getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Versioned{" + value + ", version=" + version + ", timestamp=" + timestamp + '}';
    }
}
