/*
 * Immutable cluster message that carries one ImportResult, set at construction and read through
 * its getter.
 */
package app.export;

import annotations.NotNull;

import app.tag.ClusterMessage;

import backup.importer.ImportResult;

/**
 * Tells the other nodes how a restore ended.
 */
public class ImportStatusMessage implements ClusterMessage {

    private final @NotNull ImportResult result;

    public ImportStatusMessage(final @NotNull ImportResult result) {
        this.result = result;
    }

    public @NotNull ImportResult getResult() {
        return result;
    }
}
