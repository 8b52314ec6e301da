package backup.events;

/**
 * Posted when a backup run ended on this node, whatever its result.
 */
public class BackupFinishedEvent {

    public static BackupFinishedEvent create() {
        return new BackupFinishedEvent();
    }
}
