package events;

/**
 * The number of files a download still has to fetch.
 */
public class FilesRemainingEvent {

    private final String id;
    private final int remainingFiles;

    public FilesRemainingEvent(final String id, final int remainingFiles) {
        this.id = id;
        this.remainingFiles = remainingFiles;
    }

    public String getId() {
        return id;
    }

    public int getRemainingFiles() {
        return remainingFiles;
    }
}
