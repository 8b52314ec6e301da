package app.response;

/**
 * The answer of a node to one batch of replicated data: send the next batch, or stop.
 */
public enum ReplicationStatus {
    CONTINUE,
    STOP
}
