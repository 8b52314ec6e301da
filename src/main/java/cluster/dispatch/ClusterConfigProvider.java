package cluster.dispatch;

import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.config.ReplicationConfig;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import discovery.ExtensionDiscovery;
import transport.ClusterAddress;
import version.VersionRequest;

import javax.inject.Inject;

/**
 * The cluster settings the request handlers read: how many replicas each key has and how long a
 * request may take.
 */
@LazySingleton
public class ClusterConfigProvider {

    /**
     * Replicas kept besides the owner's copy. The settings have no key for it.
     */
    static final int REPLICA_COUNT = 1;

    private final ReplicationConfig replicationConfig;
    private final ClusterConfig clusterConfig;
    private final TransportConfig transport;
    private final DiscoveryConfig discovery;

    @Inject
    public ClusterConfigProvider(final ConfigReader config) {
        this.replicationConfig = new ReplicationConfig(REPLICA_COUNT);
        this.clusterConfig = new ClusterConfig(REPLICA_COUNT, config.getLong(ConfigDefaults.CLUSTER_REQUEST_DEFAULT_TIMEOUT));
        final ClusterAddress address = new ClusterAddress(config);
        this.transport = new TransportConfig(address.getBindAddress(), address.getBindPort());
        this.discovery = config.getString(ConfigDefaults.CLUSTER_DISCOVERY).equals(ExtensionDiscoveryConfig.EXTENSIONS.getType())
                ? ExtensionDiscoveryConfig.EXTENSIONS : DiscoveryConfig.STATIC;
    }

    /**
     * Where this node listens for the cluster (TCP, from the cluster.bind.* settings).
     */
    public TransportConfig getTransport() {
        return transport;
    }

    /**
     * How the nodes find each other (setting cluster.discovery): the static member list of the
     * settings (TCPPING), or the nodes of the extensions' discovery callbacks.
     */
    public DiscoveryConfig getDiscoveryConfig() {
        return discovery;
    }

    /**
     * Whether readings within the limits are logged; the settings have no key to turn it off.
     */
    public boolean isLogEnabled() {
        return true;
    }

    public ReplicationConfig getReplicationConfig() {
        return replicationConfig;
    }

    public ClusterConfig getClusterConfig() {
        return clusterConfig;
    }

    /**
     * The configuration a handover of data starts with; the settings have no version of their own,
     * so it carries the replica count that decides which keys a node keeps.
     */
    public VersionRequest currentConfig() {
        return new VersionRequest(clusterConfig.getReplicationFactor());
    }

    public static class ClusterConfig {

        private final int replicationFactor;
        private final long requestTimeout;

        public ClusterConfig(final int replicationFactor, final long requestTimeout) {
            this.replicationFactor = replicationFactor;
            this.requestTimeout = requestTimeout;
        }

        public int getReplicationFactor() {
            return replicationFactor;
        }

        /**
         * In milliseconds.
         */
        public long getRequestTimeout() {
            return requestTimeout;
        }
    }

    public static class TransportConfig {

        private final String bindAddress;
        private final int bindPort;

        public TransportConfig(final String bindAddress, final int bindPort) {
            this.bindAddress = bindAddress;
            this.bindPort = bindPort;
        }

        public String getType() {
            return "TCP";
        }

        public String getBindAddress() {
            return bindAddress;
        }

        public int getBindPort() {
            return bindPort;
        }

        /**
         * The address other nodes reach this one at, if it differs from the bind address; the
         * settings have none, so null.
         */
        public String getExternalAddress() {
            return null;
        }

        public int getExternalPort() {
            return bindPort;
        }
    }

    public static class DiscoveryConfig {

        static final DiscoveryConfig STATIC = new DiscoveryConfig("static");

        private final String type;

        DiscoveryConfig(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    static class ExtensionDiscoveryConfig extends DiscoveryConfig implements ExtensionDiscovery {

        static final ExtensionDiscoveryConfig EXTENSIONS = new ExtensionDiscoveryConfig();

        ExtensionDiscoveryConfig() {
            super("extensions");
        }
    }
}
