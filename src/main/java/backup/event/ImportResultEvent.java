package backup.event;

import annotations.NotNull;

import backup.importer.ImportResult;

/**
 * Posted when a restore from a backup has ended, with its result.
 */
public class ImportResultEvent {

    private final @NotNull ImportResult result;

    public ImportResultEvent(final @NotNull ImportResult result) {
        this.result = result;
    }
}
