package app.kind;

import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

/**
 * The replication of this node's data to a node that joins or merges: {@link #start} begins it,
 * {@link #finish} ends it once the node runs.
 */
public class StateTransition {

    private final NodeTransition nodeTransition;

    @Inject
    public StateTransition(final NodeTransition nodeTransition) {
        this.nodeTransition = nodeTransition;
    }

    public ListenableFuture<Void> start(final String nodeId) {
        return nodeTransition.startReplication(nodeId);
    }

    public void finish(final String nodeId) {
        nodeTransition.finishTermination(nodeId);
    }
}
