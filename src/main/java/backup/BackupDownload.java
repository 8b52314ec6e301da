/*
 * Tracks one backup download: its backup id, file name, source node id, an offset and a
 * cancellation flag. cancel sets the flag through an AtomicBoolean, so another thread polling
 * isCancelled sees the change. Nothing resets the flag, so a cancelled download stays cancelled.
 */
package backup;

import annotations.NotNull;

import download.Download;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackupDownload implements Download {

    @NotNull
    private final AtomicBoolean cancelled;

    @NotNull
    private final String backupId;

    @NotNull
    private final String fileName;

    @NotNull
    private final String nodeId;

    /**
     * Starts at 0 and changes only through setOffset; unlike the flag, it is a plain field.
     */
    private long offset;

    public BackupDownload(@NotNull final String backupId,
                          @NotNull final String fileName,
                          @NotNull final String nodeId) {

        this.backupId = backupId;
        this.fileName = fileName;
        this.nodeId = nodeId;
        cancelled = new AtomicBoolean(false);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled.get();
    }

    @Override
    @NotNull
    public String getId() {
        return backupId;
    }

    @Override
    @NotNull
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public void setOffset(final long offset) {
        this.offset = offset;
    }


    @Override
    @NotNull
    public String getNodeId() {
        return nodeId;
    }
}
