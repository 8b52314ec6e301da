package listener;

import annotations.NotNull;

/**
 * The CONNECT throttling of a listener: the token bucket's capacity (the burst of CONNECTs that
 * pass at once) and the nanoseconds after which one more token is added.
 */
public class ThrottlingProperties {

    private final long capacity;
    private final long refillIntervalNanos;

    public ThrottlingProperties(final long capacity, final long refillIntervalNanos) {
        this.capacity = capacity;
        this.refillIntervalNanos = refillIntervalNanos;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getRefillIntervalNanos() {
        return refillIntervalNanos;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThrottlingProperties)) {
            return false;
        }
        final ThrottlingProperties that = (ThrottlingProperties) o;
        return capacity == that.capacity && refillIntervalNanos == that.refillIntervalNanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(capacity) * 31 + Long.hashCode(refillIntervalNanos);
    }

    @Override
    public @NotNull String toString() {
        return "capacity " + capacity + ", refill every " + refillIntervalNanos + " ns";
    }
}
