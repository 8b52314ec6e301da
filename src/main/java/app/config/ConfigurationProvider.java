package app.config;

import annotations.NotNull;

import cluster.dispatch.ClusterConfigProvider;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * The node's configuration as a whole: the cluster configuration and the settings.
 */
@LazySingleton
public class ConfigurationProvider {

    private final @NotNull ClusterConfigProvider clusterConfig;
    private final @NotNull ConfigReader configReader;
    private final @NotNull Config config = new Config();

    @Inject
    public ConfigurationProvider(final @NotNull ClusterConfigProvider clusterConfig, final @NotNull ConfigReader configReader) {
        this.clusterConfig = clusterConfig;
        this.configReader = configReader;
    }

    public @NotNull ClusterConfigProvider getClusterConfig() {
        return clusterConfig;
    }

    public @NotNull ConfigReader getConfigReader() {
        return configReader;
    }

    public @NotNull Config getConfig() {
        return config;
    }

    /**
     * The settings a restore reads.
     */
    public static final class Config {

        /**
         * The heap one restore worker may use; the workers together use at most half the heap.
         */
        private static final long MEMORY_PER_THREAD = 256L * 1024 * 1024;

        public long getMemoryPerThread() {
            return MEMORY_PER_THREAD;
        }
    }
}
