package events;

import annotations.NotNull;

/**
 * The user cancelled or closed the download with the given id.
 */
public class DownloadCancelEvent {

    private final @NotNull String downloadId;

    public DownloadCancelEvent(final @NotNull String downloadId) {
        this.downloadId = downloadId;
    }

    public @NotNull String getDownloadId() {
        return downloadId;
    }
}
