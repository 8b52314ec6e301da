package mapper;

import app.node.NodeEntriesType;
import app.response.AsyncRequest;

import java.util.List;

/**
 * The answer to a {@link NodeEntriesType} request: the node's attention entries.
 */
@SuppressWarnings("rawtypes")
public class NodeEntriesMapper extends AsyncRequest<List, NodeEntriesType> {
}
