/*
 * Cluster message carrying only a ClusterState, with no cluster id, plus a public VERSION constant
 * of 1; getType returns "ClusterStateRequest".
 */
package app.tag;

import app.kind.ClusterState;

public class ClusterStateRequest implements ClusterMessage {

    public static final int VERSION = 1;

    private final ClusterState clusterState;

    public ClusterStateRequest(final ClusterState clusterState) {
        this.clusterState = clusterState;
    }

    @Override
    public String getType() {
        return "ClusterStateRequest";
    }

    public ClusterState getClusterState() {
        return clusterState;
    }
}
