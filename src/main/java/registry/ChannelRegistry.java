package registry;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import metrics.ConnectionCounter;

/**
 * The network channel of each client connected to this node, by client id.
 */
@LazySingleton
public class ChannelRegistry {

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    /**
     * The open MQTT connections of this node (its active channels) are the {@value ConnectionCounter#CONNECTIONS} gauge.
     */
    @Inject
    void registerMetrics(final MetricRegistry metricRegistry) {
        metricRegistry.register(ConnectionCounter.CONNECTIONS, (Gauge<Integer>) this::getActiveCount);
    }

    public void addChannel(final String clientId, final Channel channel) {
        channels.put(clientId, channel);
    }

    public Channel removeChannel(final String clientId) {
        return channels.remove(clientId);
    }

    /**
     * The client's channel, or null if none is registered.
     */
    public Channel getChannel(final String clientId) {
        return channels.get(clientId);
    }

    public Channel lookupChannel(final String clientId) {
        return getChannel(clientId);
    }

    public boolean containsChannel(final String clientId) {
        return channels.containsKey(clientId);
    }

    public Set<Map.Entry<String, Channel>> getChannelEntries() {
        return channels.entrySet();
    }

    /**
     * The ids of the clients whose channel is active.
     */
    public ImmutableSet<String> getConnectedClients() {
        final ImmutableSet.Builder<String> clients = ImmutableSet.builder();
        channels.forEach((clientId, channel) -> {
            if (channel.isActive()) {
                clients.add(clientId);
            }
        });
        return clients.build();
    }

    public int getActiveCount() {
        return getConnectedClients().size();
    }
}
