package cluster.dispatch;

import app.config.ConfigDefaults;
import app.config.ConfigReader;
import app.config.ReplicationConfig;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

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

    @Inject
    public ClusterConfigProvider(final ConfigReader config) {
        this.replicationConfig = new ReplicationConfig(REPLICA_COUNT);
        this.clusterConfig = new ClusterConfig(REPLICA_COUNT, config.getLong(ConfigDefaults.CLUSTER_REQUEST_DEFAULT_TIMEOUT));
    }

    public ReplicationConfig getReplicationConfig() {
        return replicationConfig;
    }

    public ClusterConfig getClusterConfig() {
        return clusterConfig;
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
}
