package app.kind;

/**
 * The state of a node in the cluster. Each state is written to the wire and to disk as its id, so
 * an id must never change.
 */
public enum ClusterState {
    UNKNOWN(0),
    NOT_JOINED(1),
    JOINING(2),
    MERGING(3),
    MERGE_MINORITY(4),
    RUNNING(5),
    SHUTTING_DOWN(6),
    DEAD(7);

    private final int id;

    ClusterState(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return id;
    }

    public static ClusterState fromId(final int id) {
        for (final ClusterState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown cluster state id " + id);
    }

    public static ClusterState fromNumber(final int number) {
        return fromId(number);
    }

    /**
     * True if the state is one of the given states; a null state matches a null among them.
     */
    public static boolean isOneOf(final ClusterState state, final ClusterState... states) {
        for (final ClusterState candidate : states) {
            if (candidate == state) {
                return true;
            }
        }
        return false;
    }
}
