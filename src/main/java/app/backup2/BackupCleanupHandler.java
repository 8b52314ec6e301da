package app.backup2;

import annotations.NotNull;

import backup.messages.BackupFileResponse;
import backup.messages.ChunkDownloadCallback;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Reads a backup file of another node chunk by chunk into a temporary folder of its own, and
 * removes that folder again.
 */
public interface BackupCleanupHandler extends ChunkDownloadCallback.ChunkSource {

    /**
     * Deletes the temporary folder of the backup; the future tells whether that worked.
     */
    @NotNull ListenableFuture<Boolean> cleanUp(@NotNull String backupId, boolean keepFile);

    /**
     * Asks the node for one chunk of the backup file (path below its data folder).
     */
    @NotNull ListenableFuture<BackupFileResponse> requestBackupFile(@NotNull String fileName, int chunk, @NotNull String nodeId);

    @Override
    default @NotNull ListenableFuture<BackupFileResponse> requestChunk(final @NotNull String path, final int chunk,
                                                                     final @NotNull String nodeId) {
        return requestBackupFile(path, chunk, nodeId);
    }
}
