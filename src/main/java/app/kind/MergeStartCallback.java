/*
 * First stage of the merge chain: on success it logs, registers the local node in nodeStore and
 * marks it MERGING. It then replaces all sinks with one export sink for the local node and starts
 * a DataReplicator in merge mode. The replicator's future is combined with the future of
 * runMergeTasks and MergeRunningCallback runs on the combined result, while a failure of the
 * triggering future fails the merge result.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import export.ExportSink;

import futures.FutureUtils;

class MergeStartCallback implements FutureCallback<Void> {
    final ClusterManager.MergeOperation owner;

    MergeStartCallback(final ClusterManager.MergeOperation owner) {
        this.owner = owner;
    }

    public void startMerge(Void ignored) {
        ClusterManager.logger.info("Starting cluster merge process. This may take a while. Please do not shut down HiveMQ.");
        owner.cluster.nodeStore.register(owner.cluster.messenger.getLocalNodeId());
        owner.cluster.nodeRegistry.setState(owner.cluster.messenger.getLocalNodeId(), ClusterState.MERGING);
        owner.cluster.sinks.clear();
        owner.cluster.sinks.add(new ExportSink(this.owner.cluster.nodeStore, this.owner.cluster.messenger.getLocalNodeId()));
        final DataReplicator dataReplicator = new DataReplicator(this.owner.cluster.nodeRegistry,
                this.owner.cluster.messenger,
                this.owner.cluster.config,
                this.owner.cluster.executor, true);
        // The raw cast lets the merge-task future be passed to combine next to the Void
        // replication future.
        Futures.addCallback(FutureUtils.combine(dataReplicator.start(), (ListenableFuture) this.owner.cluster.runMergeTasks()),
                new MergeRunningCallback(this), this.owner.cluster.callbackExecutor);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        this.owner.result.setException(t);
    }

    @Override
    public void onSuccess(final Void result) {
        startMerge(result);
    }
}
