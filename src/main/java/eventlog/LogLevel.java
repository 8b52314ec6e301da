/*
 * Severity for EventLogger.log, where INFO is handled by the default branch.
 */
package eventlog;

public enum LogLevel {
    INFO,
    WARN,
    ERROR
}
