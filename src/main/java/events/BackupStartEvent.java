package events;

/**
 * A download or backup starts: its total size in bytes and the number of files.
 */
public class BackupStartEvent {

    private final String id;
    private final long totalSize;
    private final int files;

    public BackupStartEvent(final String id, final long totalSize, final int files) {
        this.id = id;
        this.totalSize = totalSize;
        this.files = files;
    }

    public String getId() {
        return id;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getFiles() {
        return files;
    }
}
