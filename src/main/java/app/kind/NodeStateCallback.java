/*
 * Receives a new cluster state along with the local node's id.
 */
package app.kind;

import annotations.NotNull;

public interface NodeStateCallback {

    void callback(@NotNull ClusterState newState, @NotNull String localNodeId);
}
