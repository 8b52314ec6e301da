package app.export;

import request.Request;

/**
 * Asks for one chunk of a file, the path relative to the data folder of the node asked.
 */
public class BackupFileRequest implements Request {

    private final String path;
    private final int chunk;

    public BackupFileRequest(final String path, final int chunk) {
        this.path = path;
        this.chunk = chunk;
    }

    public String getBackupName() {
        return path;
    }

    public int getOffset() {
        return chunk;
    }
}
