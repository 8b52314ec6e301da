package app.keyindex;

import java.util.Arrays;

import annotations.Nullable;

/**
 * Represents a persisted attribute timestamped value.
 *
 */
public class TimestampedValue {

    /**
     * The serialized value.
     */
    private final byte[] value;

    /**
     * The timestamp associated with this value.
     */
    private final long timestamp;

    /**
     * The array is kept by reference, so later changes to the caller's array show through this
     * object; value may be null.
     */
    public TimestampedValue(@Nullable byte[] value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * @return the timestamped value
     */
    @Nullable
    public byte[] getValue() {
        return value;
    }

    /**
     * @return the value timestamp in millis
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TimestampedValue that = (TimestampedValue) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        // Arrays.equals compares contents, and two null values count as equal.
        return Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(value);
        // Folds the high 32 bits of the timestamp into the low 32, as Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
