package app.dashboard;

import summary.NodeSummary;

/**
 * This node's dashboard figures, refreshed by {@link #updateMetrics()}.
 */
public interface SummaryProvider {

    NodeSummary getDashboardMetrics();

    void updateMetrics();
}
