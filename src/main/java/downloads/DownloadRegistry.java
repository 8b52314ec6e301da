package downloads;

import annotations.NotNull;

/**
 * Holds a mark for each download id, set by the download popup and its callback as a download ends
 * (zip ready, cancelled or failed).
 */
public interface DownloadRegistry {

    void setDownloading(@NotNull String downloadId, boolean isDownloading);
}
