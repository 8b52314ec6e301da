/*
 * Pairs the count of received PUBLISH messages, read through MetricReader, with the current time
 * in milliseconds, and returns both in a completed future.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import summary.MessageCount;

import javax.inject.Inject;

/**
 * The number of PUBLISH messages this node has received, from the {@value #INCOMING} metric.
 */
public class IncomingMessageCounter {

    public static final String INCOMING = "nimbus.messages.incoming.publish.count";

    private final @NotNull MetricRegistry registry;

    @Inject
    public IncomingMessageCounter(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<MessageCount> countIncoming() {
        // Arguments are evaluated left to right, so the timestamp is taken before the metric is
        // read, fresh on each call. An unregistered metric counts 0.
        return Futures.immediateFuture(new MessageCount(System.currentTimeMillis(), MetricReader.read(registry, INCOMING)));
    }
}
