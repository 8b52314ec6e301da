package dashboard;

import annotations.NotNull;
import annotations.Nullable;

import model.AttentionEntry;
import model.AttentionType;
import model.Severity;

import status.NodeStatus;

import summary.NodeSummary;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The part of the dashboard collection that looks at all nodes together.
 */
public abstract class AbstractDashboardCollector {

    static final @NotNull String VERSIONS_DIFFER = "The cluster nodes run different versions.";

    /**
     * Adds the warnings that only the summaries of all nodes together show: nodes that report
     * different versions. The node's licence status is passed for warnings that depend on it.
     */
    protected void addWarnings(
            final @NotNull Map<String, NodeSummary> nodeSummaries,
            final @NotNull List<AttentionEntry> entries,
            final @Nullable NodeStatus nodeStatus) {
        final long versions = nodeSummaries.values().stream()
                .map(summary -> summary.status().getVersion())
                .filter(Objects::nonNull)
                .distinct()
                .count();
        final AttentionEntry warning =
                new AttentionEntry(System.currentTimeMillis(), VERSIONS_DIFFER, Severity.WARN, AttentionType.CONNECTION_LIMIT);
        if (versions > 1 && !entries.contains(warning)) {
            entries.add(warning);
        }
    }
}
