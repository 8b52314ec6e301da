/*
 * Second stage of the join chain, run when data replication succeeds: it asks the cluster to
 * switch to RUNNING. Once that succeeds, it registers the joining node in nodeStates, marks it
 * RUNNING in the registry, completes the join result and logs success. A NodeUnavailableException
 * from the state change is handed to handleJoinFailure; other state-change failures and a
 * replication failure fail the join result directly.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import exceptions.NodeUnavailableException;

class JoinRunningCallback implements FutureCallback<Void> {
    final JoinStartCallback parent;

    JoinRunningCallback(final JoinStartCallback parent) {
        this.parent = parent;
    }

    public void startRunning(Void ignored) {
        Futures.addCallback(this.parent.owner.cluster.changeState(ClusterState.RUNNING), new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                finishJoin(result);
            }

            public void finishJoin(Void ignored) {
                // The node is registered and marked RUNNING before the result is set, so both are
                // done by the time anyone waiting on the result resumes.
                parent.owner.cluster.nodeStates.register(parent.owner.nodeId);
                parent.owner.cluster.nodeRegistry.setState(parent.owner.nodeId, ClusterState.RUNNING);
                parent.owner.result.set(null);
                ClusterManager.logger.info("Finished cluster join process successfully.");
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                if (t instanceof NodeUnavailableException) {
                    parent.owner.cluster.handleJoinFailure(parent.owner.result);
                } else {
                    parent.owner.result.setException(t);
                }
            }
        }, this.parent.owner.cluster.callbackExecutor);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        this.parent.owner.result.setException(t);
    }

    @Override
    public void onSuccess(final Void result) {
        startRunning(result);
    }
}
