/*
 * Exposes a Guava cache's statistics as gauges named after the cache. The gauges read the cache
 * each time they are queried, so values are live rather than snapshots. The hit, miss and eviction
 * gauges stay at zero unless the cache records stats. of and create build the same object.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Gauges over the statistics of a Guava cache (built with recordStats), named after the cache.
 */
public final class CacheMetrics implements MetricSet {

    @NotNull
    private final Cache<?, ?> cache;
    @NotNull
    private final String name;

    private CacheMetrics(@NotNull final Cache<?, ?> cache, @NotNull final String name) {
        this.cache = cache;
        this.name = name;
    }

    @NotNull
    public static CacheMetrics of(@NotNull final Cache<?, ?> cache, @NotNull final String name) {
        return new CacheMetrics(cache, name);
    }

    @NotNull
    public static CacheMetrics create(@NotNull final Cache<?, ?> cache, @NotNull final String name) {
        return of(cache, name);
    }

    /**
     * Builds a new map on each call. Registering the set twice in one MetricRegistry under the
     * same names throws IllegalArgumentException.
     */
    @Override
    public Map<String, Metric> getMetrics() {
        final Map<String, Metric> metrics = new HashMap<>();
        // MetricRegistry.name joins with dots, giving for example "cache.sessions.size" for name
        // "sessions". Guava's size is approximate.
        metrics.put(MetricRegistry.name("cache", name, "size"), (Gauge<Long>) cache::size);
        // Each read builds a fresh CacheStats snapshot and takes one counter from it.
        metrics.put(MetricRegistry.name("cache", name, "hits"), (Gauge<Long>) () -> cache.stats().hitCount());
        metrics.put(MetricRegistry.name("cache", name, "misses"), (Gauge<Long>) () -> cache.stats().missCount());
        metrics.put(MetricRegistry.name("cache", name, "evictions"), (Gauge<Long>) () -> cache.stats().evictionCount());
        return metrics;
    }
}
