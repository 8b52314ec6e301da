package backup.importer;

/**
 * How a restore from a backup file ended.
 */
public enum ImportResult {
    FINISHED,
    FINISHED_INCOMPLETE,
    FINISHED_NOTHING_TO_IMPORT,
    ABORTED_BY_MIN_VERSION,
    ALREADY_RUNNING,
    FAILED_PREREQUISITES,
    EXCEPTIONALLY
}
