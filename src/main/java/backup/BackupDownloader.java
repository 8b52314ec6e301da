package backup;

import annotations.NotNull;

import backupdata.BackupEntry;

import com.google.common.util.concurrent.ListenableFuture;

import download.DownloadRegistry;

/**
 * A download registry that can also start a backup download. The returned future carries the path
 * of the downloaded file.
 */
public interface BackupDownloader extends DownloadRegistry<BackupDownload> {

    /**
     * @param backup            the metadata of the backup file
     * @param backupId          the unique identifier of the backup
     * @return path of the downloaded backup file
     */
    @NotNull
    ListenableFuture<String> download(@NotNull final BackupEntry backup, @NotNull final String backupId);

}
