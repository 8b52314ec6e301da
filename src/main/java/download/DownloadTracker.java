package download;

import annotations.NotNull;
import annotations.Nullable;

/**
 * A store of running downloads by id.
 */
public interface DownloadTracker {

    void add(@NotNull Object download);

    @Nullable Object get(@NotNull String downloadId);

    void cancel(@NotNull String downloadId);

    void remove(@NotNull String downloadId);
}
