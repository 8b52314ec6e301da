package app.kind;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * Takes over the node states the coordinator knows.
 */
public interface StateSynchronizer {

    /**
     * Fetches the coordinator's node states and applies them here; completes at once on the
     * coordinator itself.
     */
    ListenableFuture<Void> synchronize();

    /**
     * The coordinator's node states, node id to {@link ClusterState}.
     */
    @SuppressWarnings("rawtypes")
    ListenableFuture<Map> fetchRemoteStates();
}
