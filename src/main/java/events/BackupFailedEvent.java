package events;

/**
 * A download or backup failed; the message tells why, the node names where. It is a
 * {@link DownloadFailedEvent}, so the trace download popup hears the download service's failures.
 */
public class BackupFailedEvent extends DownloadFailedEvent {

    private final String id;
    private final String message;
    private final String node;

    public BackupFailedEvent(final String id, final String message, final String node) {
        super(id, message, node);
        this.id = id;
        this.message = message;
        this.node = node;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getNode() {
        return node;
    }
}
