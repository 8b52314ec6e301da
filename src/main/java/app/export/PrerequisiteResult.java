package app.export;

import annotations.NotNull;

/**
 * A node's answer to an {@link ExportQuery}: whether a restore may start.
 */
public class PrerequisiteResult {

    private final @NotNull Outcome status;

    public PrerequisiteResult(final @NotNull Outcome status) {
        this.status = status;
    }

    public @NotNull Outcome getStatus() {
        return status;
    }

    public enum Outcome {
        SUCCESS,
        FAILED_PREREQUISITES,
        EXCEPTIONALLY
    }
}
