package app.tag;

/**
 * Asks a node (the coordinator) for every node state it knows; answered with a map of node id to
 * state.
 */
public final class ClusterStateAllRequest implements ClusterMessage {

    public static final ClusterStateAllRequest INSTANCE = new ClusterStateAllRequest();
}
