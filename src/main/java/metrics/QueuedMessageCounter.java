package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

/**
 * The number of messages queued for clients on this node, from the {@link MetricNames#QUEUED_MESSAGE_GAUGE} gauge.
 */
public class QueuedMessageCounter {

    private final @NotNull MetricRegistry registry;

    @Inject
    public QueuedMessageCounter(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<Long> countQueued() {
        return Futures.immediateFuture(MetricReader.read(registry, MetricNames.QUEUED_MESSAGE_GAUGE.getName()));
    }
}
