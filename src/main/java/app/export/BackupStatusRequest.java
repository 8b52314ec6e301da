package app.export;

import request.Request;

/**
 * Asks a node whether a backup is being made.
 */
public class BackupStatusRequest implements Request {


    public BackupStatusRequest() {
    }
}
