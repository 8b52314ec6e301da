package app.backup2;

import annotations.NotNull;
import annotations.Nullable;

import backup.messages.BackupFileResponse;
import backup.messages.ChunkDownloadCallback;
import backup.messages.ScopedKey;
import backupdata.BackupEntry;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The backup operations that serve other nodes' requests: export this node's data, cancel it,
 * list, delete and read the backups stored here.
 */
public interface BackupService2 extends ChunkDownloadCallback.ChunkSource {

    /**
     * Exports this node's data for the backup started at the timestamp and zips it.
     */
    @NotNull ListenableFuture<ScopedKey> exportLocalData(long backupTimestamp);

    /**
     * Cancels this node's exporters.
     */
    void resetExports();

    /**
     * Ends the export on this node with the state the coordinating node sent.
     */
    void onExportFinished(@NotNull DataExport state);

    boolean deleteBackupForTimestamp(long timestamp);

    @NotNull ImmutableList<BackupEntry> listLocalBackups();

    /**
     * One chunk of a file below the data folder; null for a path outside it or a read error.
     */
    @Nullable BackupFileResponse readBackupFile(@NotNull String filePath, int readCount);

    /**
     * Asks a node for one chunk of its zipped export in the backup folder.
     */
    @NotNull ListenableFuture<BackupFileResponse> requestNodeBackup(@NotNull String backupFolder, int readCount,
                                                                   @NotNull String nodeId);

    @Override
    default @NotNull ListenableFuture<BackupFileResponse> requestChunk(final @NotNull String backupFolder, final int chunk,
                                                                     final @NotNull String nodeId) {
        return requestNodeBackup(backupFolder, chunk, nodeId);
    }

    /**
     * True while this node runs a cluster wide backup.
     */
    boolean isExporting();

    default boolean isBackupInProgress() {
        return isExporting();
    }
}
