package app.export;

import request.Request;

/**
 * Asks a node to export its local data for the cluster export started at the timestamp.
 */
public class BackupRestoreRequest implements Request {

    private final long timestamp;

    public BackupRestoreRequest(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getBackupName() {
        return timestamp;
    }

    /**
     * The context named in the log when the answer can not be sent.
     */
    public String getSender() {
        return getRequestName();
    }
}
