package parameters;

import annotations.NotNull;

import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

/**
 * What a discovery callback is told on each call: this node's address, its id and the current
 * reload interval in seconds.
 */
public class DiscoveryInput implements ClusterDiscoveryInput {

    private final @NotNull ClusterNodeAddress ownAddress;
    private final @NotNull String ownClusterId;
    private final int reloadInterval;

    public DiscoveryInput(final @NotNull ClusterNodeAddress ownAddress, final @NotNull String ownClusterId, final int reloadInterval) {
        this.ownAddress = ownAddress;
        this.ownClusterId = ownClusterId;
        this.reloadInterval = reloadInterval;
    }

    @Override
    public @NotNull ClusterNodeAddress getOwnAddress() {
        return ownAddress;
    }

    @Override
    public @NotNull String getOwnClusterId() {
        return ownClusterId;
    }

    @Override
    public int getReloadInterval() {
        return reloadInterval;
    }
}
