package cluster.dispatch;

import app.config.ConfigReader;
import discovery.ExtensionDiscovery;

import java.util.Properties;

/**
 * Test helper: a cluster configuration whose discovery takes its nodes from the extensions.
 */
public class ExtensionDiscoveryConfig extends ClusterConfigProvider {

    private static final class Discovery extends DiscoveryConfig implements ExtensionDiscovery {
        Discovery() {
            super("extension");
        }
    }

    public ExtensionDiscoveryConfig(final Properties settings) {
        super(new ConfigReader(settings));
    }

    @Override
    public DiscoveryConfig getDiscoveryConfig() {
        return new Discovery();
    }
}
