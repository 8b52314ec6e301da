package app.tracing;

import request.Request;

/**
 * Asks a node for the trace files in a directory whose names start with the filter (the recording's name).
 */
public class TraceFileListRequest implements Request {

    private final String directory;
    private final String filter;

    public TraceFileListRequest(final String directory, final String filter) {
        this.directory = directory;
        this.filter = filter;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFilter() {
        return filter;
    }
}
