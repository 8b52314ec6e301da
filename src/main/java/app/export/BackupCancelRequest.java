package app.export;

import request.Request;

/**
 * Carries nothing; one instance serves every send.
 */
public class BackupCancelRequest implements Request {

    public static final BackupCancelRequest INSTANCE = new BackupCancelRequest();
}
