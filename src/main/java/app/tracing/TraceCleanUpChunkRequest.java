package app.tracing;

import request.Request;

/**
 * Asks a node to delete one of its trace files.
 */
public class TraceCleanUpChunkRequest implements Request {

    private final String fileName;

    public TraceCleanUpChunkRequest(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
