/*
 * Reads the retained-messages metric through MetricReader and returns its current value in a
 * completed future.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

/**
 * The number of retained messages on this node, from the {@value #RETAINED} metric.
 */
public class RetainedMessageCounter {

    public static final String RETAINED = "nimbus.retained-messages.current";

    private final @NotNull MetricRegistry registry;

    @Inject
    public RetainedMessageCounter(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<Long> countRetained() {
        // MetricReader returns a counter's count or a numeric gauge's value, and 0 when nothing is
        // registered under the name.
        return Futures.immediateFuture(MetricReader.read(registry, RETAINED));
    }
}
