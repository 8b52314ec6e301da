package app.kind;

import scope.ClientScope;

/**
 * One ownership ring as the join and merge steps use it: a node is registered on it once its step
 * reaches that ring.
 */
public class NodeRing {

    private final ClientScope scope;

    public NodeRing(final ClientScope scope) {
        this.scope = scope;
    }

    public void register(final String nodeId) {
        scope.open(nodeId);
    }

    public ClientScope getScope() {
        return scope;
    }
}
