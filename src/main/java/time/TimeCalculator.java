package time;

import annotations.Nullable;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's monotonic clock for timestamps and sequence numbers: every value it hands out is at
 * least the given base and above every value handed out before.
 */
@LazySingleton
public class TimeCalculator {

    private final AtomicLong last = new AtomicLong();

    /**
     * The next value: the base, or the last value plus step if that is larger.
     */
    public long increment(final long base, final long step) {
        return last.updateAndGet(previous -> Math.max(base, previous + step));
    }

    public long nextTimestamp(final long base, final long step) {
        return increment(base, step);
    }

    /**
     * A numeric base counts as a time; any other base (a key) starts from the current time.
     */
    public long calculate(@Nullable final Object base, final long step) {
        return increment(base instanceof Number ? ((Number) base).longValue() : System.currentTimeMillis(), step);
    }

    public long advance(@Nullable final Object base, final long step) {
        return calculate(base, step);
    }

    public long nextValue(@Nullable final Object key, final long step) {
        return calculate(key, step);
    }

    /**
     * A handed-out value is no longer in use; the clock never goes back, so nothing changes.
     */
    public void release(final long value) {
    }
}
