package errors;

import annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports unexpected errors. Every report is logged at error level with its stack trace, under
 * this class's logger, so it shows even where the caller logs the same failure only at debug
 * level.
 * <p>
 * handle, handleException, handleFailure and record are synonyms of report.
 */
public final class ErrorReporter {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorReporter.class);

    private ErrorReporter() {
        // static helpers only
    }

    public static void report(final @NotNull Throwable throwable) {
        LOG.error("Unexpected error", throwable);
    }

    public static void report(final @NotNull String message, final @NotNull Throwable throwable) {
        LOG.error(message, throwable);
    }

    public static void handle(final @NotNull Throwable throwable) {
        report(throwable);
    }

    public static void handleFailure(final @NotNull Throwable throwable) {
        report(throwable);
    }

    public static void record(final @NotNull Throwable throwable) {
        report(throwable);
    }

    public static void handleException(final @NotNull String message, final @NotNull Throwable throwable) {
        report(message, throwable);
    }
}
