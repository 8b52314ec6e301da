package backup.events;

/**
 * Posted when a backup starts: its start time and the number of nodes exporting (0 when this node
 * only exports for a backup another node runs).
 */
public class BackupTriggeredEvent {

    private final long startTime;
    private final int nodeCount;

    public BackupTriggeredEvent(final long startTime, final int nodeCount) {
        this.startTime = startTime;
        this.nodeCount = nodeCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
