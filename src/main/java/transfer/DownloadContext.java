package transfer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of one download of a trace recording's files: its id, the recording (trace id and
 * name), the total size and whether it was cancelled.
 */
public class DownloadContext {

    private final String id;
    private final String traceId;
    private final String name;
    private final AtomicBoolean canceled = new AtomicBoolean();
    private volatile long totalSize;

    public DownloadContext(final String id, final String traceId, final String name) {
        this.id = id;
        this.traceId = traceId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getName() {
        return name;
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    public void cancel() {
        canceled.set(true);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }
}
