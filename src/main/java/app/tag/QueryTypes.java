package app.tag;

/**
 * Questions one node asks another about the node state, each answered with a Boolean.
 * STATE_QUERY: may the sender change its state now (no other node is joining or merging).
 * REPLICATION_FINISHED: has the answering node finished replicating its data to the sender.
 */
public enum QueryTypes implements ClusterMessage {
    STATE_QUERY,
    REPLICATION_FINISHED
}
