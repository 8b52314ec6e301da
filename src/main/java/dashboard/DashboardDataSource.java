package dashboard;

import model.AttentionEntry;

import status.NodeStatus;

import summary.NodeSummary;

import java.util.List;

/**
 * What the dashboard shows of this node.
 */
public interface DashboardDataSource {

    NodeStatus getNodeStatus();

    int getNodeCount();

    NodeSummary getSummary();

    List<AttentionEntry> getAttentionEntries();
}
