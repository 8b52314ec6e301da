package app.export;

import request.Request;

/**
 * Carries nothing; one instance serves every send.
 */
public class BackupListRequest implements Request {

    public static final BackupListRequest INSTANCE = new BackupListRequest();
}
