package app.tracing;

import request.Request;

/**
 * Asks a node for one chunk of one of its trace files.
 */
public class TraceChunkRequest implements Request {

    private final String fileName;
    private final Integer chunkIndex;

    public TraceChunkRequest(final String fileName, final Integer chunkIndex) {
        this.fileName = fileName;
        this.chunkIndex = chunkIndex;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getChunkIndex() {
        return chunkIndex;
    }
}
