/*
 * Reads the subscription gauge through MetricReader and returns its value in a completed future,
 * or 0 when the gauge is not registered.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

/**
 * The number of subscriptions on this node, from the {@link MetricNames#SUBSCRIPTION_GAUGE} gauge.
 */
public class JaxbXmlIterator {

    private final @NotNull MetricRegistry registry;

    @Inject
    public JaxbXmlIterator(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<Long> countSubscriptions() {
        // A gauge whose value is not a Number also yields 0, and longValue drops any fraction.
        return Futures.immediateFuture(MetricReader.read(registry, MetricNames.SUBSCRIPTION_GAUGE.getName()));
    }
}
