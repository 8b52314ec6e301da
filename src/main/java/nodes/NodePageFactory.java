/*
 * Builds this node's NodePage from the given status, the processor count the JVM reports at call
 * time, and the version read from the backup directories.
 */
package nodes;

import annotations.NotNull;

import directories.BackupDirectories;

import status.NodeStatus;

/**
 * Builds this node's {@link NodePage}.
 */
public final class NodePageFactory {

    private NodePageFactory() {
    }

    public static @NotNull NodePage create(@NotNull final NodeStatus status, @NotNull final BackupDirectories directories) {
        return new NodePage(status, Runtime.getRuntime().availableProcessors(), directories.getVersion());
    }
}
