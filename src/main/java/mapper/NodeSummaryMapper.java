package mapper;

import app.node.NodeSummaryType;
import app.response.AsyncRequest;

import summary.NodeSummary;

/**
 * The answer to a {@link NodeSummaryType} request: the node's summary.
 */
public class NodeSummaryMapper extends AsyncRequest<NodeSummary, NodeSummaryType> {
}
