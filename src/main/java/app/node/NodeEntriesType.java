package app.node;

import request.Request;

/**
 * Asks a node for its attention entries (a list of {@link model.AttentionEntry}).
 */
public class NodeEntriesType implements Request {

    public static final NodeEntriesType INSTANCE = new NodeEntriesType();
}
