package app.export;

import request.Request;

/**
 * Asks the node holding a backup to delete it; the backup is named by its export start time.
 */
public class BackupDeleteRequest implements Request {

    private final long timestamp;

    public BackupDeleteRequest(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getBackupName() {
        return timestamp;
    }
}
