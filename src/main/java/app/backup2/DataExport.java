/*
 * Maps each export outcome to a fixed int for the wire and back; fromValue scans every constant
 * and throws IllegalArgumentException for a number none carries.
 */
package app.backup2;

/**
 * How a data export ended on a node, with its wire value.
 */
public enum DataExport {
    FINISHED(0),
    ALREADY_RUNNING(1),
    ABORTED_BY_DISK_SPACE(2),
    ABORTED_BY_CANCEL(3),
    ABORTED_BY_REPLICATION(4),
    ABORTED_BY_SHUTDOWN(5),
    EXCEPTIONALLY(6),
    ABORTED_BY_MIN_VERSION(7);

    private final int value;

    DataExport(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search, so for example 4 yields ABORTED_BY_REPLICATION.
     */
    public static DataExport fromValue(final int value) {
        for (final DataExport export : values()) {
            if (export.value == value) {
                return export;
            }
        }
        throw new IllegalArgumentException("No DataExport for value " + value);
    }
}
