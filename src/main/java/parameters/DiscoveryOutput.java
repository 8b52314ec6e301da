/*
 * Holds the node list and reload interval that a discovery callback reports. The constructor seeds
 * both, so the caller reads back either the new values or the prior ones.
 */
package parameters;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

import java.util.List;

/**
 * What a discovery callback reports. It starts from the last known nodes and interval, so a call
 * that sets nothing keeps them.
 */
public class DiscoveryOutput implements ClusterDiscoveryOutput {

    /**
     * Stays null when no list was seeded and the callback provides none.
     */
    private @Nullable ImmutableList<ClusterNodeAddress> nodes;
    private int reloadInterval;

    public DiscoveryOutput(final @Nullable ImmutableList<ClusterNodeAddress> nodes, final int reloadInterval) {
        this.nodes = nodes;
        this.reloadInterval = reloadInterval;
    }

    @Override
    public void provideCurrentNodes(final @NotNull List<ClusterNodeAddress> nodeAddresses) {
        // Copies into an immutable list, so later changes to the caller's list do not show here.
        // Guava's copyOf throws NullPointerException on a null element.
        nodes = ImmutableList.copyOf(nodeAddresses);
    }

    @Override
    public void setReloadInterval(final int reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public @Nullable ImmutableList<ClusterNodeAddress> getNodes() {
        return nodes;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }
}
