package model;

/**
 * How urgent an attention entry on the dashboard is.
 */
public enum Severity {
    INFO,
    WARN
}
