/*
 * Thread-safe lookup of BackupDownload objects by id, backed by a ConcurrentHashMap. Registering a
 * second download with the same id replaces the first. cancel only flips the stored download's
 * flag, and get and add expose the same map through the untyped DownloadTracker methods.
 */
package backup;

import annotations.NotNull;
import annotations.Nullable;
import annotations.ThreadSafe;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import download.DownloadTracker;

import java.util.concurrent.ConcurrentHashMap;

@LazySingleton
@ThreadSafe
public class DownloadRegistry implements DownloadTracker {

    @NotNull
    private final ConcurrentHashMap<String, BackupDownload> downloads;

    public DownloadRegistry() {
        downloads = new ConcurrentHashMap<>();
    }

    public void register(@NotNull final BackupDownload download) {
        downloads.put(download.getId(), download);
    }

    @Override
    public void remove(@NotNull final String downloadId) {
        downloads.remove(downloadId);
    }

    /**
     * Cancel the download
     *
     * @param id downloadId
     */
    @Override
    public void cancel(@NotNull final String id) {
        // An unknown or already removed id is ignored rather than reported.
        final BackupDownload backupDownload = downloads.get(id);
        if (backupDownload != null) {
            backupDownload.cancel();
        }
    }

    @Nullable
    public BackupDownload getDownload(@NotNull final String downloadId) {
        return downloads.get(downloadId);
    }

    @Nullable
    @Override
    public Object get(@NotNull final String downloadId) {
        return getDownload(downloadId);
    }

    @Override
    public void add(@NotNull final Object download) {
        // The cast throws ClassCastException for anything that is not a BackupDownload.
        register((BackupDownload) download);
    }
}
