package clock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A vector clock: one counter per node that changed the value, plus the wall-clock time of the last
 * change. Not thread safe; callers guard it by the bucket they run on.
 */
public class VectorClock {

    private final Map<String, Long> entries;
    private long timestamp;

    public VectorClock() {
        this(new HashMap<>(), 0);
    }

    public VectorClock(final Map<String, Long> entries, final long timestamp) {
        this.entries = new HashMap<>(entries);
        this.timestamp = timestamp;
    }

    public Map<String, Long> getEntries() {
        return entries;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void increment(final String nodeId) {
        entries.merge(nodeId, 1L, Long::sum);
    }

    /**
     * Puts the node on the clock with a counter of 0, unless it is there already.
     */
    public void touch(final String nodeId) {
        entries.putIfAbsent(nodeId, 0L);
    }

    public void remove(final String nodeId) {
        entries.remove(nodeId);
    }

    /**
     * Takes the higher counter of both clocks for every node, and the later timestamp.
     */
    public void merge(final VectorClock other) {
        for (final Map.Entry<String, Long> entry : other.entries.entrySet()) {
            entries.merge(entry.getKey(), entry.getValue(), Math::max);
        }
        timestamp = Math.max(timestamp, other.timestamp);
    }

    public VectorClock copy() {
        return new VectorClock(entries, timestamp);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VectorClock)) {
            return false;
        }
        final VectorClock that = (VectorClock) o;
        return timestamp == that.timestamp && entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, timestamp);
    }

    @Override
    public String toString() {
        return "VectorClock" + entries + "@" + timestamp;
    }
}
