/*
 * Runnable that removes from the vector clock comparator every node whose timestamp in the node
 * state store is older than maxAgeMillis. Exceptions are logged rather than thrown, so an executor
 * that runs it repeatedly is not stopped by one failure.
 */
package app.kind;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vectorclock.VectorClockComparator;

public class VectorClockCleanupTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(VectorClockCleanupTask.class);
    private final VectorClockComparator vectorClock;
    private final NodeStateStore clocks;
    private final long maxAgeMillis;

    public VectorClockCleanupTask(final VectorClockComparator vectorClock, final NodeStateStore clocks,
                                  final long maxAgeMillis) {
        this.vectorClock = vectorClock;
        this.clocks = clocks;
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public void run() {
        try {
            for (Map.Entry<String, Long> entry : this.clocks.getTimestamps().entrySet()) {
                // With a timestamp of 1000 and a maxAgeMillis of 500, the node is removed once the
                // current time passes 1500; at exactly 1500 it stays.
                if (entry.getValue() + this.maxAgeMillis < System.currentTimeMillis()) {
                    this.vectorClock.removeNode(entry.getKey());
                }
            }
        } catch (Exception e) {
            logger.error("Exception in Vector Clock cleanup task. ", e);
        }
    }
}
