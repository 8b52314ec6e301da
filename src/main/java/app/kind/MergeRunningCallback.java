/*
 * Second stage of the merge chain, run when the combined replication and merge-task future
 * succeeds: it switches the cluster to RUNNING. It then registers the local node in nodeStates,
 * marks it RUNNING, reports mergeCompleted for it and completes the merge result. Unlike the join
 * path, every failure, including a failed state change, fails the merge result directly, and
 * unavailable nodes get no special handling.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

class MergeRunningCallback implements FutureCallback<Void> {
    final MergeStartCallback parent;

    MergeRunningCallback(final MergeStartCallback parent) {
        this.parent = parent;
    }

    public void startRunningAfterMerge(Void ignored) {
        Futures.addCallback(this.parent.owner.cluster.changeState(ClusterState.RUNNING), new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void finishResult) {
                finishMerge(finishResult);
            }

            public void finishMerge(Void ignored) {
                parent.owner.cluster.nodeStates.register(parent.owner.cluster.messenger.getLocalNodeId());
                parent.owner.cluster.nodeRegistry.setState(parent.owner.cluster.messenger.getLocalNodeId(), ClusterState.RUNNING);
                // Runs before the merge result is completed, so merge completion is reported
                // before anyone waiting on the result resumes.
                parent.owner.cluster.mergeCompleted(parent.owner.cluster.messenger.getLocalNodeId());
                parent.owner.result.set(null);
                ClusterManager.logger.info("Finished cluster merge process successfully.");
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                parent.owner.result.setException(t);
            }
        }, this.parent.owner.cluster.callbackExecutor);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        this.parent.owner.result.setException(t);
    }

    @Override
    public void onSuccess(final Void result) {
        startRunningAfterMerge(result);
    }
}
