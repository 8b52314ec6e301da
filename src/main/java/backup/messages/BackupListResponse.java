package backup.messages;

import annotations.NotNull;

import backupdata.BackupEntry;

import com.google.common.collect.ImmutableList;

/**
 * A node's answer to a backup list request: the backups stored on it.
 */
public class BackupListResponse {

    private final @NotNull ImmutableList<BackupEntry> entries;

    public BackupListResponse(final @NotNull ImmutableList<BackupEntry> entries) {
        this.entries = entries;
    }

    public @NotNull ImmutableList<BackupEntry> getEntries() {
        return entries;
    }
}
