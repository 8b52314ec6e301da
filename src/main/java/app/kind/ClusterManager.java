package app.kind;

import annotations.NotNull;

import app.binding2.SharedExecutor;
import app.config.ConfigReader;
import app.errors.NodeNotFoundException;
import app.errors.NotConnectedException;
import app.errors.RequestTimeoutException;
import app.response.ResponseType;
import app.tag.ClusterStateRequest;

import channel.Channel2;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import exceptions.ClusterException;
import exceptions.NodeUnavailableException;

import export.ExportSink;

import futures.FutureUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import scope.ClientScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Runs this node's own state changes: the join at start (NOT_JOINED, JOINING, RUNNING) and the
 * merge after a split (MERGE_MINORITY, MERGING, RUNNING). Each change is checked with the
 * {@link NodeStateValidator} and announced to every other node with a {@link ClusterStateRequest};
 * a node that cannot take it now makes the join start again after a pause.
 */
@LazySingleton
public class ClusterManager {

    static final Logger logger = LoggerFactory.getLogger(ClusterManager.class);

    final ClusterStateNotifier nodeRegistry;
    final Channel2 messenger;
    final ConfigReader config;
    final ScheduledExecutorService executor;
    final ListeningExecutorService callbackExecutor;
    final NodeRing nodeStates;
    final NodeRing nodeStore;
    final List<ExportSink> sinks = new CopyOnWriteArrayList<>();
    private final NodeStateValidator validator;
    private final StateSynchronizer synchronizer;
    private final List<Supplier<ListenableFuture<?>>> mergeTasks = new CopyOnWriteArrayList<>();

    @Inject
    public ClusterManager(final ClusterStateNotifier nodeRegistry,
                          final Channel2 messenger,
                          final ConfigReader config,
                          @SharedExecutor final ListeningExecutorService callbackExecutor,
                          @Qualifier final ClientScope runningNodes,
                          @DirectPool final ClientScope reachableNodes,
                          final NodeStateValidator validator,
                          final StateSynchronizer synchronizer) {
        this.nodeRegistry = nodeRegistry;
        this.messenger = messenger;
        this.config = config;
        this.callbackExecutor = callbackExecutor;
        this.nodeStates = new NodeRing(runningNodes);
        this.nodeStore = new NodeRing(reachableNodes);
        this.validator = validator;
        this.synchronizer = synchronizer;
        this.executor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("cluster-state-%d").setDaemon(true).build());
    }

    /**
     * Joins this node: announces NOT_JOINED (the other nodes check the configuration), takes over
     * the node states, then goes JOINING, waits for the data of the running nodes and goes
     * RUNNING. The future completes once this node runs.
     */
    public ListenableFuture<Void> join() {
        final SettableFuture<Void> result = SettableFuture.create();
        startJoin(result);
        return result;
    }

    private void startJoin(final SettableFuture<Void> result) {
        final JoinOperation operation = new JoinOperation(this, messenger.getLocalNodeId(), result);
        final ListenableFuture<Void> prepared = Futures.transformAsync(changeState(ClusterState.NOT_JOINED),
                ignored -> synchronizer.synchronize(), callbackExecutor);
        final ListenableFuture<Void> joining = Futures.transformAsync(prepared,
                ignored -> changeState(ClusterState.JOINING), callbackExecutor);
        Futures.addCallback(joining, new JoinStartCallback(operation), callbackExecutor);
    }

    /**
     * Merges this node back after a split: MERGE_MINORITY, the node states of the other side,
     * MERGING with replication and the merge tasks, then RUNNING.
     */
    public ListenableFuture<Void> merge() {
        final String local = messenger.getLocalNodeId();
        final SettableFuture<Void> result = SettableFuture.create();
        nodeRegistry.setState(local, ClusterState.MERGE_MINORITY);
        nodeStates.getScope().close(local);
        final ListenableFuture<Void> prepared = Futures.transformAsync(changeState(ClusterState.MERGE_MINORITY),
                ignored -> synchronizer.synchronize(), callbackExecutor);
        final ListenableFuture<Void> merging = Futures.transformAsync(prepared,
                ignored -> changeState(ClusterState.MERGING), callbackExecutor);
        Futures.addCallback(merging, new MergeStartCallback(new MergeOperation(this, result)), callbackExecutor);
        return result;
    }

    /**
     * Announces the new state of this node to every other node in the view. Fails with
     * {@link NodeUnavailableException} if a node left, was busy or did not answer, and with
     * {@link IllegalStateException} if this node may not change to the state.
     */
    ListenableFuture<Void> changeState(@NotNull final ClusterState state) {
        final String local = messenger.getLocalNodeId();
        final ClusterState current = nodeRegistry.getState(local);
        if (current != null && !validator.isTransitionAllowed(current, state)) {
            return Futures.immediateFailedFuture(new IllegalStateException(
                    "Node " + local + " may not change from state " + current + " to " + state));
        }
        final List<ListenableFuture<Object>> answers = new ArrayList<>();
        for (final String node : messenger.getNodes()) {
            if (!node.equals(local)) {
                answers.add(messenger.send(new ClusterStateRequest(state), node, Object.class)
                        .execute(new ResponseType<>(Object.class)));
            }
        }
        return Futures.catchingAsync(FutureUtils.voidFuture(Futures.allAsList(answers)), Throwable.class, t -> {
            if (isUnavailable(t)) {
                return Futures.immediateFailedFuture(new NodeUnavailableException(
                        "A node could not take the state " + state + " of node " + local, t));
            }
            return Futures.immediateFailedFuture(t);
        }, MoreExecutors.directExecutor());
    }

    /**
     * Tells a node that came back in a merge the state of this node.
     */
    ListenableFuture<Object> announce(@NotNull final String node) {
        final ClusterState state = nodeRegistry.getState(messenger.getLocalNodeId());
        return messenger.send(new ClusterStateRequest(state), node, Object.class).execute(new ResponseType<>(Object.class));
    }

    private static boolean isUnavailable(final Throwable t) {
        if (t instanceof ClusterException) {
            switch (((ClusterException) t).getStatus()) {
                case BUSY:
                case DENIED:
                case TIMEOUT:
                case NOT_RESPONSIBLE:
                    return true;
                default:
                    return false;
            }
        }
        return t instanceof NodeNotFoundException || t instanceof RequestTimeoutException
                || t instanceof NotConnectedException;
    }

    /**
     * A node could not take this node's join now: the join starts again after the retry interval.
     */
    void handleJoinFailure(final SettableFuture<Void> result) {
        final String local = messenger.getLocalNodeId();
        final long delay = config.getInt("cluster.retry_interval.replication_finished");
        logger.info("Cluster join of node {} has to wait for another node, trying again.", local);
        nodeRegistry.setState(local, ClusterState.NOT_JOINED);
        executor.schedule(() -> startJoin(result), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Work that must finish before a merged node runs again.
     */
    public void addMergeTask(final Supplier<ListenableFuture<?>> task) {
        mergeTasks.add(task);
    }

    ListenableFuture<Void> runMergeTasks() {
        final List<ListenableFuture<?>> futures = new ArrayList<>();
        for (final Supplier<ListenableFuture<?>> task : mergeTasks) {
            futures.add(task.get());
        }
        return FutureUtils.voidFuture(Futures.allAsList(futures));
    }

    void mergeCompleted(final String nodeId) {
        logger.debug("Node {} merged back into the cluster.", nodeId);
    }

    /**
     * One run of the join of a node.
     */
    static class JoinOperation {
        final ClusterManager cluster;
        final String nodeId;
        final SettableFuture<Void> result;

        JoinOperation(final ClusterManager cluster, final String nodeId, final SettableFuture<Void> result) {
            this.cluster = cluster;
            this.nodeId = nodeId;
            this.result = result;
        }
    }

    /**
     * One run of the merge of this node.
     */
    static class MergeOperation {
        final ClusterManager cluster;
        final SettableFuture<Void> result;

        MergeOperation(final ClusterManager cluster, final SettableFuture<Void> result) {
            this.cluster = cluster;
            this.result = result;
        }
    }
}
