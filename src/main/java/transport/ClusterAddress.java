/*
 * Resolves the cluster name, bind address, bind port and initial member list from configuration,
 * falling back to a default for each setting whose lookup throws. The injected constructor reads
 * each key through setting and delegates to the plain constructor, which can also be called
 * directly with explicit values.
 */
package transport;

import app.config.ConfigReader;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * Where this node listens for the cluster and whom it asks first: the settings
 * {@code cluster.bind.address}, {@code cluster.bind.port} and {@code cluster.initial.members}
 * (host[port] pairs, comma separated), all on 127.0.0.1 unless set.
 */
@LazySingleton
public class ClusterAddress {

    public static final String BIND_ADDRESS = "cluster.bind.address";
    public static final String BIND_PORT = "cluster.bind.port";
    public static final String INITIAL_MEMBERS = "cluster.initial.members";
    public static final String CLUSTER_NAME = "cluster.name";

    private final String clusterName;
    private final String bindAddress;
    private final int bindPort;
    private final String initialMembers;

    @Inject
    public ClusterAddress(final ConfigReader config) {
        // Integer.parseInt runs outside the fallback in setting, so a non-numeric configured
        // cluster.bind.port throws NumberFormatException here instead of falling back to 7800.
        this(setting(config, CLUSTER_NAME, "broker-cluster"),
                setting(config, BIND_ADDRESS, "127.0.0.1"),
                Integer.parseInt(setting(config, BIND_PORT, "7800")),
                setting(config, INITIAL_MEMBERS, "127.0.0.1[7800]"));
    }

    public ClusterAddress(final String clusterName, final String bindAddress, final int bindPort, final String initialMembers) {
        this.clusterName = clusterName;
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        this.initialMembers = initialMembers;
    }

    private static String setting(final ConfigReader config, final String key, final String defaultValue) {
        try {
            return config.getString(key);
        } catch (final RuntimeException missing) {
            return defaultValue;
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getBindPort() {
        return bindPort;
    }

    public String getInitialMembers() {
        return initialMembers;
    }
}
