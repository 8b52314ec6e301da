package app.export;

import app.tag.ClusterMessage;

/**
 * Asks a node whether a restore may start: ALL checks every prerequisite, answered with a
 * {@link PrerequisiteResult}.
 */
public enum ExportQuery implements ClusterMessage {
    ALL
}
