/*
 * Each call starts an asynchronous fetch for the node with the given id. The futures complete with
 * that node's summary and its attention entries.
 */
package dashboard;

import annotations.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import summary.NodeSummary;

import java.util.List;

/**
 * Fetches the dashboard figures of one node.
 */
public interface CollectionJob {

    @NotNull ListenableFuture<NodeSummary> collectNode(@NotNull String nodeId);

    @NotNull ListenableFuture<List> collectNodeEntries(@NotNull String nodeId);
}
