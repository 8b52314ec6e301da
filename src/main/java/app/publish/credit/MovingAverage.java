/*
 * Keeps the latest samples in a ring buffer with a running sum, so each add overwrites the oldest
 * slot and refreshes the cached integer mean under the object lock.
 */
package app.publish.credit;

import annotations.NotNull;

import annotations.ThreadSafe;

@ThreadSafe
public class MovingAverage {

    @NotNull
    private final int[] window;
    private int filled;
    private int index;
    private long sum;
    private int average;

    public MovingAverage(final int windowSize) {
        this(windowSize, 0);
    }

    public MovingAverage(final int windowSize, final int initialValue) {

        this.window = new int[windowSize];
        this.index = 0;
        this.sum = 0L;
        add(initialValue);
    }

    public synchronized void add(final int value) {
        if (filled < window.length) {
            filled++;
        }
        sum -= window[index];
        sum += value;
        window[index] = value;
        index = (index + 1) % window.length;
        // Dividing by filled averages only the samples present, and filled is at least 1 after
        // construction; e.g. window 4 holding 10 and 20 gives 15.
        average = (int) (sum / filled);
    }

    public synchronized int getAverage() {
        return average;
    }
}
