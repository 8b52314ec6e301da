package backup.events;

/**
 * Posted each time a node answered the export; carries how many nodes are still to answer.
 */
public class BackupProgressEvent {

    private final int remainingNodes;

    public BackupProgressEvent(final int remainingNodes) {
        this.remainingNodes = remainingNodes;
    }

    public int getRemainingNodes() {
        return remainingNodes;
    }
}
