package app.export;

import request.Request;

/**
 * Asks a node whether a local export of a backup runs there.
 */
public class BackupStateRequest implements Request {


    public BackupStateRequest() {
    }
}
