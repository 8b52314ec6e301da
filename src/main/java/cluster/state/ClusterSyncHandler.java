/*
 * Handles a ClusterSyncRequest in one pass. It first copies every value and timestamp the sender
 * sent into NodeStateStore, then replies with a four-entry map of this node's settings. Because
 * the writes come before the reply, the sender's state is already stored here by the time it gets
 * the answer. Nothing is kept on the handler between requests; its fields are only the injected
 * collaborators.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.config.ConfigReader;
import app.dispatch.RequestHandler;
import app.kind.NodeStateStore;
import app.tag.ClusterSyncRequest;

import cluster.dispatch.ClusterConfigProvider;

import directories.BackupDirectories;

import messaging.RequestResponse;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

/**
 * Takes over the node values and timestamps a running node sends when this node asks to join, and
 * answers with this node's cluster properties (transport, discovery, topic tree distribution) for
 * the sender to compare with its own, and with this node's version for the sender to keep.
 */
@LazySingleton
public class ClusterSyncHandler implements RequestHandler<ClusterSyncRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterSyncHandler.class);

    private final NodeStateStore nodeStateStore;
    private final ClusterConfigProvider configProvider;
    private final ConfigReader configReader;
    private final BackupDirectories directories;

    @Inject
    public ClusterSyncHandler(final NodeStateStore nodeStateStore, final ClusterConfigProvider configProvider,
                              final ConfigReader configReader, final BackupDirectories directories) {
        this.nodeStateStore = nodeStateStore;
        this.configProvider = configProvider;
        this.configReader = configReader;
        this.directories = directories;
    }

    @Override
    public void handle(@NotNull final ClusterSyncRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        // Null arguments fail here with a NullPointerException, before any state is written.
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received cluster sync request from {}.", sender);
        // Values are written before timestamps, one entry at a time, so a failing put leaves the
        // entries already written in place and sends no reply.
        for (final Map.Entry<String, String> value : message.getValues().entrySet()) {
            nodeStateStore.putValue(value.getKey(), value.getValue());
        }
        for (final Map.Entry<String, Long> timestamp : message.getTimestamps().entrySet()) {
            nodeStateStore.putTimestamp(timestamp.getKey(), timestamp.getValue());
        }
        // ImmutableMap.of throws NullPointerException on a null value, so if any of the four
        // getters returns null, no reply is sent. The distribution level is read under the config
        // key "topic-tree.distribution-level" but sent under
        // "topic-tree.topic-level-distribution", and the sender compares the reply key.
        response.sendResult(ImmutableMap.<String, Object>of(
                "transport.type", configProvider.getTransport().getType(),
                "discovery.type", configProvider.getDiscoveryConfig().getType(),
                "topic-tree.topic-level-distribution", configReader.getInt("topic-tree.distribution-level"),
                "version", directories.getVersion()));
    }
}
