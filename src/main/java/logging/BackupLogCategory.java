package logging;

/**
 * Logger category of the backup handlers: they log under this class's name.
 */
public final class BackupLogCategory {

    private BackupLogCategory() {
    }
}
