/*
 * Reads the current-connections metric through MetricReader and returns it as an int inside a
 * completed future. An unregistered metric yields 0.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

/**
 * The number of MQTT connections open on this node, from the {@value #CONNECTIONS} metric.
 */
public class ConnectionCounter {

    public static final String CONNECTIONS = "nimbus.connections.current";

    private final @NotNull MetricRegistry registry;

    @Inject
    public ConnectionCounter(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<Integer> countConnections() {
        // Math.toIntExact throws ArithmeticException when the long lies outside the int range, so
        // the call throws instead of returning a future.
        return Futures.immediateFuture(Math.toIntExact(MetricReader.read(registry, CONNECTIONS)));
    }
}
