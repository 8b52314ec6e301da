/*
 * First stage of the join chain: once the future it is attached to succeeds, it registers the
 * joining node in nodeStore and marks it JOINING. It then replaces all sinks with one export sink
 * for the local node and starts a DataReplicator in join mode, chaining JoinRunningCallback onto
 * its future. A NodeUnavailableException goes to handleJoinFailure and any other failure fails the
 * join result.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import exceptions.NodeUnavailableException;

import export.ExportSink;

class JoinStartCallback implements FutureCallback<Void> {
    final ClusterManager.JoinOperation owner;

    JoinStartCallback(final ClusterManager.JoinOperation owner) {
        this.owner = owner;
    }

    public void startJoin(Void ignored) {
        owner.cluster.nodeStore.register(owner.nodeId);
        owner.cluster.nodeRegistry.setState(owner.nodeId, ClusterState.JOINING);
        // Clearing first leaves the new export sink as the only sink.
        owner.cluster.sinks.clear();
        owner.cluster.sinks.add(new ExportSink(owner.cluster.nodeStore, owner.cluster.messenger.getLocalNodeId()));
        ClusterManager.logger.info("Starting cluster join process. This may take a while. Please do not shut down HiveMQ.");
        final DataReplicator dataReplicator = new DataReplicator(owner.cluster.nodeRegistry,
                owner.cluster.messenger,
                owner.cluster.config, owner.cluster.executor,
                false);
        Futures.addCallback(dataReplicator.start(), new JoinRunningCallback(this), this.owner.cluster.callbackExecutor);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        if (t instanceof NodeUnavailableException) {
            this.owner.cluster.handleJoinFailure(this.owner.result);
        } else {
            this.owner.result.setException(t);
        }
    }

    @Override
    public void onSuccess(final Void result) {
        startJoin(result);
    }
}
