package app.throttle;

import java.util.concurrent.atomic.AtomicLong;

import annotations.ThreadSafe;

/**
 * A token bucket style approach to limiting the connection rate of clients to this broker.
 * <p>
 * Whenever a connection attempt is made, an attempt is made to remove a token from this bucket. If it is unable to do
 * so, no token was available.
 * <p>
 * With a new token usually comes the chance to attempt a new connection, effectively limiting the connection rate to
 * the amount of tokens which can be created over a period of time.
 */
@ThreadSafe
public class TokenBucket {

    /**
     * The amount of connection tokens which are available for the client to attempt a connect.
     */
    private long tokens;

    /**
     * The maximum amount of tokens the bucket can hold.
     */
    private final long capacity;

    /**
     * The amount of time in nanoseconds that has to elapse before a new token is generated.
     */
    private final long refillInterval;

    /**
     * The latest timestamp seen, floored to the refill interval.
     * <p>
     * It is advanced by newer connect attempts, which then add the tokens for the elapsed intervals.
     */
    private final AtomicLong counter;

    /**
     * The timestamps are assumed to be in nanoseconds.
     *
     * @param capacity       the maximum amount of connection tokens the bucket can hold.
     * @param refillInterval the amount of time in nanoseconds that has to elapse before a connect token refill is added.
     * @param currentTime    the creation time, a basis for calculating the window.
     */
    public TokenBucket(final long capacity,
                       final long refillInterval,
                       final long currentTime) {
        this.capacity = capacity;
        this.refillInterval = refillInterval;
        this.tokens = capacity;
        // The bucket starts full. The counter is floored so that refills fall on interval
        // boundaries.
        this.counter = new AtomicLong(floorToInterval(currentTime));
    }

    public boolean tryConsume(final long now) {

        // E.g. with refillInterval 100, a now of 1,234 becomes 1,200.
        final long timestamp = floorToInterval(now);
        long counter = this.counter.get();
        long count = max(counter, timestamp);

        // The counter only ever moves forward. An older timestamp leaves it unchanged and adds no
        // tokens.
        if (counter != count) {

            //another thread may have updated the counter, retry with its value
            while (!this.counter.compareAndSet(counter, count)) {
                counter = this.counter.get();
                count = max(counter, timestamp);
            }
        }

        //add one token per elapsed interval
        final long diff = (timestamp - counter) / this.refillInterval;
        // E.g. counter 1,000, timestamp 1,300 and interval 100 add 3 tokens.
        if (diff > 0) {
            addTokens(diff);
        }

        return takeToken();
    }

    /* internals */

    private long max(final long counter, final long timestamp) {
        return counter > timestamp ? counter : timestamp;
    }

    private long floorToInterval(final long now) {
        // A refillInterval of zero makes this throw ArithmeticException.
        return now - (now % this.refillInterval);
    }

    /**
     * Adds the specified amount of tokens to the bucket, if its capacity allows for it. Otherwise, the bucket is
     * filled up to its capacity.
     *
     * @param delta the amount of tokens to add to the bucket
     */
    private synchronized void addTokens(final long delta) {

        // A sum that overflows comes out smaller than tokens.
        final long count = this.tokens + delta;

        //no overflow and within capacity
        if (count >= this.tokens && count <= this.capacity) {
            // E.g. capacity 10, 8 tokens and delta 5 fill the bucket to 10.
            this.tokens = count;
        } else {
            //else fill up to capacity
            this.tokens = this.capacity;
        }
    }

    private synchronized boolean takeToken() {

        // Returns false without waiting when the bucket is empty; the caller decides whether to
        // queue.
        if (this.tokens > 0) {
            --this.tokens;
            return true;
        } else {
            return false;
        }
    }

    public long getTokens() {
        return this.tokens;
    }

    public long getCapacity() {
        return this.capacity;
    }

    public long getRefillInterval() {
        return this.refillInterval;
    }

    public long getCounter() {
        return this.counter.get();
    }
}
