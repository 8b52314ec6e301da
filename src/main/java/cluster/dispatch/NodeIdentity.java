package cluster.dispatch;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.UUID;

/**
 * The id of this node in the cluster, made once at start. It is also the node's JGroups name, so
 * the id of every member can be read from the cluster view.
 */
@LazySingleton
public class NodeIdentity {

    private final String nodeId;

    public NodeIdentity() {
        this(UUID.randomUUID().toString().replace("-", "").substring(0, 8));
    }

    public NodeIdentity(final String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getId() {
        return nodeId;
    }

    @Override
    public String toString() {
        return nodeId;
    }
}
