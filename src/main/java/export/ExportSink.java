package export;

import app.kind.NodeRing;

import common.AttributeScope;

import scope.ClientScope;

/**
 * The keys one node owns on a ring (and, with a replica count, those it holds a replica of): an
 * export, replication or filter run with it covers only that node's share.
 */
public class ExportSink implements AttributeScope {

    private final ClientScope ring;
    private final String nodeId;
    private final int replicaCount;

    public ExportSink(final ClientScope ring, final String nodeId) {
        this(ring, nodeId, 0);
    }

    public ExportSink(final ClientScope ring, final String nodeId, final int replicaCount) {
        this.ring = ring;
        this.nodeId = nodeId;
        this.replicaCount = replicaCount;
    }

    public ExportSink(final NodeRing ring, final String nodeId) {
        this(ring.getScope(), nodeId);
    }

    @Override
    public boolean match(final String key) {
        return nodeId.equals(ring.getOwner(key)) || ring.getReplicas(key, replicaCount).contains(nodeId);
    }

    public String getNodeId() {
        return nodeId;
    }
}
