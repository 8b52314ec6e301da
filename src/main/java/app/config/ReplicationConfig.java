package app.config;

/**
 * How many copies of each value the cluster keeps besides the owner's.
 */
public class ReplicationConfig {

    /**
     * Whether a replicated write waits for its replicas.
     */
    public enum Mode {
        SYNC,
        ASYNC
    }

    private final int replicaCount;

    public ReplicationConfig(final int replicaCount) {
        this.replicaCount = replicaCount;
    }

    public int getReplicaCount() {
        return replicaCount;
    }
}
