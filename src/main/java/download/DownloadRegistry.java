package download;

import annotations.NotNull;

/**
 * Keeps the downloads that run, by id, so that they can be cancelled.
 *
 * @param <T> the kind of download
 */
public interface DownloadRegistry<T extends Download> {

    void register(@NotNull T download);

    void cancel(@NotNull String downloadId);

    void unregister(@NotNull String downloadId, boolean cleanUp);
}
