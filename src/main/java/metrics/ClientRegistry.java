/*
 * Counts the running cluster nodes as the size of the node id collection from the injected scope,
 * and returns that number in an already completed future.
 */
package metrics;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

import qualifiers.Qualifier;

import scope.ClientScope;

/**
 * The number of running cluster nodes, for the dashboard.
 */
public class ClientRegistry {

    private final @NotNull ClientScope runningNodes;

    @Inject
    public ClientRegistry(@Qualifier final @NotNull ClientScope runningNodes) {
        this.runningNodes = runningNodes;
    }

    public @NotNull ListenableFuture<Integer> countNodes() {
        // The count is read at call time, so the future is done before it is returned.
        return Futures.immediateFuture(runningNodes.getNodeIds().size());
    }
}
