package app.kind;

/**
 * A listener for cluster state changes that watches one particular node.
 */
public interface ClusterStateCallback extends NodeStateCallback {
}
