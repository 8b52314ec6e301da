/*
 * Cluster message that announces a ClusterState for a given cluster id. Both values are fixed at
 * construction and exposed by getters, and getType returns "ClusterStateNotification".
 */
package app.tag;

import annotations.NotNull;

import app.kind.ClusterState;

public class ClusterStateNotification implements ClusterMessage {

    @NotNull
    private final String clusterId;

    @NotNull
    private final ClusterState clusterState;

    public ClusterStateNotification(@NotNull final String clusterId, @NotNull final ClusterState clusterState) {
        this.clusterId = clusterId;
        this.clusterState = clusterState;
    }

    @Override
    public String getType() {
        return "ClusterStateNotification";
    }

    @NotNull
    public String getClusterId() {
        return clusterId;
    }

    @NotNull
    public ClusterState getClusterState() {
        return clusterState;
    }
}
