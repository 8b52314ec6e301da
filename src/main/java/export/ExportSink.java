package export;

import app.kind.NodeRing;

import common.AttributeScope;

import scope.ClientScope;

/**
 * The keys one node owns on a ring: an export, replication or filter run with it covers only that
 * node's share.
 */
public class ExportSink implements AttributeScope {

    private final ClientScope ring;
    private final String nodeId;

    public ExportSink(final ClientScope ring, final String nodeId) {
        this.ring = ring;
        this.nodeId = nodeId;
    }

    public ExportSink(final NodeRing ring, final String nodeId) {
        this(ring.getScope(), nodeId);
    }

    @Override
    public boolean match(final String key) {
        return nodeId.equals(ring.getOwner(key));
    }

    public String getNodeId() {
        return nodeId;
    }
}
