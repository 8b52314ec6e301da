package events;

import annotations.NotNull;
import annotations.Nullable;

/**
 * A download failed; the message tells why, the node names where (null when no node is to blame).
 * Subscribers tell their download by its id.
 */
public class DownloadFailedEvent {

    private final @NotNull String downloadId;
    private final @NotNull String message;
    private final @Nullable String node;

    public DownloadFailedEvent(final @NotNull String downloadId, final @NotNull String message, final @Nullable String node) {
        this.downloadId = downloadId;
        this.message = message;
        this.node = node;
    }

    public @NotNull String getDownloadId() {
        return downloadId;
    }

    public @NotNull String getMessage() {
        return message;
    }

    public @Nullable String getNode() {
        return node;
    }
}
