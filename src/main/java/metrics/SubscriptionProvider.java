/*
 * Pairs the count of sent PUBLISH messages, read through MetricReader, with the current time in
 * milliseconds, and returns both in a completed future.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import summary.MessageCount;

import javax.inject.Inject;

/**
 * The number of PUBLISH messages this node has sent, from the {@value #OUTGOING} metric.
 */
public class SubscriptionProvider {

    public static final String OUTGOING = "nimbus.messages.outgoing.publish.count";

    private final @NotNull MetricRegistry registry;

    @Inject
    public SubscriptionProvider(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<MessageCount> countOutgoing() {
        // Each call takes a fresh timestamp, so two results give the change in count between their
        // two times. A missing metric counts 0.
        return Futures.immediateFuture(new MessageCount(System.currentTimeMillis(), MetricReader.read(registry, OUTGOING)));
    }
}
