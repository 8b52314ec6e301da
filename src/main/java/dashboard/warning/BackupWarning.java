/*
 * Adds an informational attention entry while a backup is being created. The entry is stamped with
 * the current time on each call, and nothing is added while no backup runs.
 */
package dashboard.warning;

import annotations.Nullable;

import app.backup2.BackupService2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import model.AttentionEntry;
import model.AttentionType;
import model.Severity;

import java.util.List;

import javax.inject.Inject;

import annotations.NotNull;

@LazySingleton
public class BackupWarning implements WarningProvider {

    private static final String BACKUP_MESSAGE = "There is currently a backup creation in progress";

    private final @NotNull BackupService2 backupStatus;

    @Inject
    public BackupWarning(final @NotNull BackupService2 backupStatus) {
        this.backupStatus = backupStatus;
    }

    /**
     * Appends to the given list and returns null. The list must be mutable.
     */
    public @Nullable
    Void addWarning(final @NotNull List<AttentionEntry> nodeSummary) {
        if (backupStatus.isBackupInProgress()) {
            nodeSummary.add(new AttentionEntry(
                    System.currentTimeMillis(),
                    BACKUP_MESSAGE, Severity.INFO, AttentionType.CONNECTION_LIMIT
            ));
        }
        return null;
    }

    //region ======================================================================================
    // Implementation of interface
    //==============================================================================================

    @Override
    public
    @Nullable
    Object apply(final @NotNull List entries) {
        // Delegates to addWarning with the raw list and returns null.
        return addWarning(entries);
    }

    //endregion
}
