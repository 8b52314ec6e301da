package backup.messages;

import annotations.NotNull;

/**
 * One chunk of a backup file read on the node that holds it; empty when the file is not there.
 */
public class BackupFileResponse {

    private final @NotNull byte[] data;

    public BackupFileResponse(final @NotNull byte[] data) {
        this.data = data;
    }

    public @NotNull byte[] getData() {
        return data;
    }
}
