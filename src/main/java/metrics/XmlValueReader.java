/*
 * Reads four traffic metrics through MetricReader, one for each name constant, and packs them into
 * a NetworkStats inside a completed future.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import summary.NetworkStats;

import javax.inject.Inject;

/**
 * The MQTT traffic of this node: bytes and messages received and sent, from the metrics named here.
 */
public class XmlValueReader {

    public static final String BYTES_RECEIVED = "nimbus.networking.bytes.received";
    public static final String BYTES_SENT = "nimbus.networking.bytes.sent";
    public static final String MESSAGES_RECEIVED = "nimbus.messages.received";
    public static final String MESSAGES_SENT = "nimbus.messages.sent";

    private final @NotNull MetricRegistry registry;

    @Inject
    public XmlValueReader(final @NotNull MetricRegistry registry) {
        this.registry = registry;
    }

    public @NotNull ListenableFuture<NetworkStats> fetchNetworkStats() {
        // The four reads run one after another rather than as one snapshot, so the values may come
        // from slightly different moments. Argument order is bytes received, bytes sent, messages
        // received, messages sent. Any unregistered name gives 0.
        return Futures.immediateFuture(new NetworkStats(MetricReader.read(registry, BYTES_RECEIVED), MetricReader.read(registry, BYTES_SENT),
                MetricReader.read(registry, MESSAGES_RECEIVED), MetricReader.read(registry, MESSAGES_SENT)));
    }
}
