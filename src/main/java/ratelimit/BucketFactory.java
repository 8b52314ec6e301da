/*
 * Builds a TokenBucket from a listener's throttling capacity and refill interval, with its start
 * time taken from the injected clock's current nanosecond reading.
 */
package ratelimit;

import app.throttle.SystemClock;
import app.throttle.TokenBucket;

import javax.inject.Inject;
import javax.inject.Singleton;

import annotations.NotNull;
import listener.ThrottlingProperties;

/**
 * Creates the full token bucket of a listener's CONNECT throttling.
 */
@Singleton
public class BucketFactory {

    private final @NotNull SystemClock clock;

    @Inject
    public BucketFactory(final @NotNull SystemClock clock) {
        this.clock = clock;
    }

    public @NotNull TokenBucket create(final @NotNull ThrottlingProperties properties) {
        // Each call makes a new bucket; none is cached or shared between callers.
        return new TokenBucket(properties.getCapacity(), properties.getRefillIntervalNanos(), clock.currentNanos());
    }
}
