package app.node;

import request.Request;

/**
 * Asks a node for its dashboard summary ({@link summary.NodeSummary}).
 */
public class NodeSummaryType implements Request {

    public static final NodeSummaryType INSTANCE = new NodeSummaryType();
}
