package backup.importer;

import annotations.NotNull;

import app.export.PrerequisiteResult.Outcome;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Restores a backup file into the cluster and takes part in a restore another node runs: checks
 * this node's prerequisites and receives the result. The control center's view calls the import
 * names (importBackup, isImportInProgress, isImportPending), which answer through the restore names.
 */
public interface ImportListener {

    @NotNull ListenableFuture<ImportResult> restore(@NotNull File file);

    void finish(@NotNull ImportResult result);

    @NotNull ListenableFuture<Outcome> checkPrerequisites(@NotNull String backupNodeId);

    boolean isRunning();

    boolean isRestoring();

    boolean isAborted();

    void setAborted(boolean aborted);

    void setImportInProgress(boolean inProgress);

    default @NotNull ListenableFuture<ImportResult> importBackup(final @NotNull File file) {
        return restore(file);
    }

    default boolean isImportInProgress() {
        return isRunning();
    }

    default boolean isImportPending() {
        return isRestoring();
    }
}
