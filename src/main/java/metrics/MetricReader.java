package metrics;

import annotations.NotNull;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

/**
 * Reads the current value of a metric by name: a gauge's number, or a counter's, meter's or
 * timer's count; 0 for a metric that is not registered.
 */
final class MetricReader {

    private MetricReader() {
    }

    static long read(final @NotNull MetricRegistry registry, final @NotNull String name) {
        final Metric metric = registry.getMetrics().get(name);
        if (metric instanceof Counting) {
            return ((Counting) metric).getCount();
        }
        if (metric instanceof Gauge && ((Gauge<?>) metric).getValue() instanceof Number) {
            return ((Number) ((Gauge<?>) metric).getValue()).longValue();
        }
        return 0;
    }
}
