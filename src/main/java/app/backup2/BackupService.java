package app.backup2;

import annotations.NotNull;

import backup.messages.ScopedKey;
import backupdata.BackupEntry;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The backup operations the control center calls: create, cancel, delete and list backups of the
 * whole cluster, and the state of a running backup. The screens' names delegate to the export
 * service's names.
 */
public interface BackupService extends BackupService2 {

    /**
     * Starts a cluster wide backup; the future ends with its result state (ALREADY_RUNNING if one
     * runs).
     */
    @NotNull ListenableFuture<ScopedKey> startExport();

    /**
     * Cancels the running export on every node.
     */
    @NotNull ListenableFuture<Void> clearExportedData();

    /**
     * Deletes the backup started at the timestamp on the node that holds it; false if that node
     * is not reachable.
     */
    @NotNull ListenableFuture<Boolean> checkResponsibility(long backupTimestamp, @NotNull String nodeId);

    /**
     * The backups of all nodes.
     */
    @NotNull ListenableFuture<List<BackupEntry>> listAllBackupFiles();

    /**
     * True while this node exports its data for a backup.
     */
    boolean isExportRunning();

    long getLastExportTime();

    int getTotalNodes();

    int getRemainingNodes();

    default @NotNull ListenableFuture<ScopedKey> createBackup() {
        return startExport();
    }

    default @NotNull ListenableFuture<Void> cancelBackup() {
        return clearExportedData();
    }

    default @NotNull ListenableFuture<Boolean> deleteBackup(final long backupTimestamp, final @NotNull String nodeId) {
        return checkResponsibility(backupTimestamp, nodeId);
    }

    default @NotNull ListenableFuture<List<BackupEntry>> listBackups() {
        return listAllBackupFiles();
    }

    default boolean isRemoteBackupInProgress() {
        return isExportRunning();
    }

    default long getBackupStartTime() {
        return getLastExportTime();
    }

    default int getBackupNodeCount() {
        return getTotalNodes();
    }

    default int getPendingNodeCount() {
        return getRemainingNodes();
    }
}
