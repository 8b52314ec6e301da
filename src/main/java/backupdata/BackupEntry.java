package backupdata;

import annotations.NotNull;

import java.util.Objects;

/**
 * One backup file of the cluster: when its export started, its size, the node that holds it and
 * its file name.
 */
public class BackupEntry {

    private final long timestamp;
    private final long compressedSize;
    private final @NotNull String nodeId;
    private final @NotNull String fileName;

    public BackupEntry(final long timestamp, final long compressedSize, final @NotNull String nodeId,
                       final @NotNull String fileName) {
        this.timestamp = timestamp;
        this.compressedSize = compressedSize;
        this.nodeId = nodeId;
        this.fileName = fileName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getStartDate() {
        return timestamp;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public long getSize() {
        return compressedSize;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    /**
     * Where the file is: the id of the node that holds it (a delete goes to that node).
     */
    public @NotNull String getFile() {
        return nodeId;
    }

    public @NotNull String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BackupEntry that = (BackupEntry) o;
        return timestamp == that.timestamp && compressedSize == that.compressedSize &&
                nodeId.equals(that.nodeId) && fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, compressedSize, nodeId, fileName);
    }

    @Override
    public String toString() {
        return "BackupEntry{" + fileName + " on " + nodeId + ", " + timestamp + ", " + compressedSize + " bytes}";
    }
}
