package app.kind;

import annotations.NotNull;

import app.binding2.SharedExecutor;

import channel.Channel2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.google.inject.Provider;

import app.binding.ClientSessionStore;
import app.binding.SubscriptionEntryProvider;

import cluster.dispatch.ClusterConfigProvider;
import cluster.subscriptions.MissingSessionsCallback;

import directories.BackupDirectories;

import export.ExportSink;

import futures.FutureUtils;

import app.license.MessageSink;
import app.license.NodeDataProvider;
import app.license.request.LicenseStatusRequest;

import messaging.RequestResponse;

import metrics.MetricsHolder;

import nodes.NodePage;
import nodes.NodePageFactory;

import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.util.NameCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import scope.ClientScope;

import statusprovider.NodeStatusProvider;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * This node's part in the cluster's node states: the startup join ({@link #execute()}), the
 * answers to other nodes' state changes ({@link #transition}), the replication to nodes that join
 * or merge, the licence validation against another node ({@link #validate}) and the reaction to
 * view changes (a node that left is DEAD and forgotten; a node on the smaller side of a merge
 * merges back).
 */
@LazySingleton
public class NodeTransition extends ReceiverAdapter {

    private static final Logger log = LoggerFactory.getLogger(NodeTransition.class);

    private final Channel2 channel;
    private final ClusterStateNotifier notifier;
    private final NodeStateStore nodeStateStore;
    private final Provider<ClusterManager> clusterManager;
    private final Provider<StateSynchronizer> synchronizer;
    private final ClientScope runningNodes;
    private final ClientScope reachableNodes;
    private final ListeningExecutorService executor;
    private final NodeStatusProvider statusProvider;
    private final BackupDirectories directories;
    private final NodeDataProvider nodeDataProvider;
    private final Provider<RetainedMessageService> handover;
    private final Provider<ClientSessionStore> sessions;
    private final SubscriptionEntryProvider sessionPersistence;
    private final MetricsHolder metrics;
    private final int replicaCount;
    private final Map<String, ListenableFuture<Void>> replications = new ConcurrentHashMap<>();
    private volatile View lastView;

    @Inject
    public NodeTransition(final Channel2 channel,
                          final ClusterStateNotifier notifier,
                          final NodeStateStore nodeStateStore,
                          final Provider<ClusterManager> clusterManager,
                          final Provider<StateSynchronizer> synchronizer,
                          @Qualifier final ClientScope runningNodes,
                          @DirectPool final ClientScope reachableNodes,
                          @SharedExecutor final ListeningExecutorService executor,
                          final NodeStatusProvider statusProvider,
                          final BackupDirectories directories,
                          final NodeDataProvider nodeDataProvider,
                          final Provider<RetainedMessageService> handover,
                          final Provider<ClientSessionStore> sessions,
                          final SubscriptionEntryProvider sessionPersistence,
                          final MetricsHolder metrics,
                          final ClusterConfigProvider configProvider) {
        this.channel = channel;
        this.notifier = notifier;
        this.nodeStateStore = nodeStateStore;
        this.clusterManager = clusterManager;
        this.synchronizer = synchronizer;
        this.runningNodes = runningNodes;
        this.reachableNodes = reachableNodes;
        this.executor = executor;
        this.statusProvider = statusProvider;
        this.directories = directories;
        this.nodeDataProvider = nodeDataProvider;
        this.handover = handover;
        this.sessions = sessions;
        this.sessionPersistence = sessionPersistence;
        this.metrics = metrics;
        this.replicaCount = configProvider.getReplicationConfig().getReplicaCount();
    }

    /**
     * The startup task, once the channel is connected: this node starts NOT_JOINED with its
     * version known, its licence is checked against the coordinator, and it joins. The future
     * completes when this node runs.
     */
    public ListenableFuture<Void> execute() {
        final String local = channel.getLocalNodeId();
        nodeStateStore.putValue(local, directories.getVersion());
        nodeStateStore.addNode(local);
        statusProvider.addListener(new LicenseChangeListener(nodeDataProvider));
        runningNodes.close(local);
        notifier.setState(local, ClusterState.NOT_JOINED);

        final String coordinator = channel.getCoordinator();
        final ListenableFuture<CheckResult> licence = coordinator.equals(local)
                ? Futures.immediateFuture(CheckResult.OK)
                : validate(coordinator, NodePageFactory.create(statusProvider.getStatus(), directories));
        return Futures.transformAsync(licence, result -> {
            if (result == null || !result.isSuccess()) {
                final String reason = result == null ? "" : result.getReason();
                log.error("Node {} may not join the cluster: {}", local, reason);
                return Futures.immediateFailedFuture(new IllegalStateException(reason));
            }
            return clusterManager.get().join();
        }, executor);
    }

    /**
     * Checks this node's licence page against the licences of the cluster, as the given node sees
     * them. A node that does not answer in time, left or is busy is asked again.
     */
    public ListenableFuture<CheckResult> validate(@NotNull final String nodeId, @NotNull final NodePage nodePage) {
        return channel.send(new LicenseStatusRequest(nodeId, nodePage, MessageSink.CHECK), nodeId, CheckResult.class)
                .execute(new ClusterUpdateTask(statusProvider, directories, this));
    }

    /**
     * Completes the state change another node asked for (its state is recorded already): a node
     * that joins or merges gets this node's data, and the request is answered.
     */
    public void transition(@NotNull final String nodeId, @NotNull final ClusterState state,
                           @NotNull final RequestResponse response) {
        // a node that does not run itself (joining, merging) holds no share of the data to hand on or drop
        final boolean running = notifier.getState(channel.getLocalNodeId()) == ClusterState.RUNNING;
        switch (state) {
            case JOINING:
            case MERGING:
                if (running) {
                    startReplication(nodeId);
                }
                break;
            case RUNNING:
                runningNodes.open(nodeId);
                reachableNodes.open(nodeId);
                if (running) {
                    FutureUtils.logErrors(Futures.transform(sendMissingSessions(nodeId), ignored -> {
                        dropHandedOver();
                        return null;
                    }, executor));
                }
                break;
            default:
                break;
        }
        response.acknowledge();
    }

    /**
     * A node runs that this node did not see join: whatever was replicated to it ends first.
     */
    public ListenableFuture<Void> terminate(@NotNull final String nodeId) {
        final ListenableFuture<Void> replication = replications.get(nodeId);
        return replication == null ? Futures.immediateFuture(null) : replication;
    }

    public void finishTermination(@NotNull final String nodeId) {
        replications.remove(nodeId);
    }

    /**
     * Begins the replication of this node's data to a node that joins or merges: every store sends
     * the keys the node owns or holds a replica of on the ring of reachable nodes (the node is on it
     * already), each receiver merging them by their vector clocks. The node is held as pending until
     * all stores are done.
     */
    ListenableFuture<Void> startReplication(@NotNull final String nodeId) {
        final ExportSink scope = new ExportSink(reachableNodes, nodeId, replicaCount);
        final RetainedMessageService service = handover.get();
        final ListenableFuture<Void> replication = FutureUtils.mergeVoid(ImmutableList.of(
                service.loadRetainedMessages(nodeId, scope),
                service.loadTopicMessages(nodeId, scope),
                service.loadSubscriptions(nodeId, scope),
                service.loadAllBuckets(nodeId, scope),
                service.loadClientMessages(nodeId, scope),
                service.loadAllClientBuckets(nodeId, scope),
                service.loadFilteredMessages(nodeId)));
        replications.put(nodeId, replication);
        FutureUtils.logErrors(replication);
        return replication;
    }

    /**
     * The sessions (and their subscriptions) of the node's share that it does not hold, e.g. those
     * that began here after the handover, are sent to it.
     */
    private ListenableFuture<Void> sendMissingSessions(@NotNull final String nodeId) {
        final ExportSink share = new ExportSink(runningNodes, nodeId, replicaCount);
        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(Futures.transformAsync(sessions.get().getAllClients(),
                clientIds -> sessionPersistence.get().filterClientsByVersion(nodeId, Sets.filter(clientIds, share::match)), executor),
                new MissingSessionsCallback(nodeId, result, handover.get(), metrics), executor);
        return result;
    }

    /**
     * A node runs that took over keys: each store drops those this node neither owns nor holds a
     * replica of any more.
     */
    private void dropHandedOver() {
        final RetainedMessageService service = handover.get();
        service.startLoading();
        service.stopLoading();
        service.startSubscriptionLoading();
        service.startBatchLoading();
        service.startClientLoading();
        service.startClientBatchLoading();
        service.startVersionedLoad();
    }

    /**
     * True once this node has no replication to the node running any more.
     */
    public boolean isReplicationFinished(@NotNull final String nodeId) {
        final ListenableFuture<Void> replication = replications.get(nodeId);
        return replication == null || replication.isDone();
    }

    /**
     * True if no node other than the given one is joining or merging, so that node may change its
     * state now.
     */
    public boolean isStateChangeAllowed(@NotNull final String nodeId) {
        final Set<String> busy = notifier.getNodesInStates(ClusterState.JOINING, ClusterState.MERGING);
        busy.remove(nodeId);
        busy.removeIf(node -> !channel.isConnected(node));
        return busy.isEmpty();
    }

    /**
     * Another node tells that the node states changed: they are taken over again from the
     * coordinator.
     */
    public ListenableFuture<Void> onStateNotification() {
        return synchronizer.get().synchronize();
    }

    @Override
    public void viewAccepted(final View view) {
        final View previous = lastView;
        lastView = view;
        executor.execute(() -> onView(view, previous));
    }

    private void onView(final View view, final View previous) {
        final String local = channel.getLocalNodeId();
        for (final Map.Entry<String, ClusterState> entry : notifier.getStates().entrySet()) {
            final String node = entry.getKey();
            if (node.equals(local) || contains(view, node)) {
                continue;
            }
            runningNodes.close(node);
            reachableNodes.close(node);
            notifier.setState(node, ClusterState.DEAD);
            notifier.removeNode(node);
            nodeStateStore.removeNode(node);
            nodeStateStore.putTimestamp(node, System.currentTimeMillis());
            replications.remove(node);
        }
        if (view instanceof MergeView && notifier.getState(local) == ClusterState.RUNNING
                && inPrimaryPartition((MergeView) view, previous, local)) {
            // the nodes of the other side learn this node's state; they merge on their own
            for (final View subgroup : ((MergeView) view).getSubgroups()) {
                if (previous != null && !subgroup.getViewId().equals(previous.getViewId())) {
                    for (final Address member : subgroup.getMembers()) {
                        final String node = nodeId(member);
                        if (!node.equals(local)) {
                            FutureUtils.logErrors(clusterManager.get().announce(node));
                        }
                    }
                }
            }
        } else if (view instanceof MergeView && notifier.getState(local) == ClusterState.RUNNING) {
            log.info("Node {} is on the smaller side of a cluster merge, merging.", local);
            Futures.addCallback(clusterManager.get().merge(), new FutureCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                }

                @Override
                public void onFailure(final Throwable t) {
                    log.error("Cluster merge of node {} failed", local, t);
                }
            }, executor);
        }
    }

    /**
     * The primary side of a merge is the subgroup that holds the new coordinator; this node was on
     * it if that subgroup is the view this node had before the merge.
     */
    private static boolean inPrimaryPartition(final MergeView view, final View previous, final String local) {
        final Address coordinator = view.getCoord();
        for (final View subgroup : view.getSubgroups()) {
            if (subgroup.containsMember(coordinator)) {
                return previous == null ? contains(subgroup, local) : subgroup.getViewId().equals(previous.getViewId());
            }
        }
        return true;
    }

    private static boolean contains(final View view, final String node) {
        for (final Address member : view.getMembers()) {
            if (node.equals(nodeId(member))) {
                return true;
            }
        }
        return false;
    }

    private static String nodeId(final Address member) {
        final String name = NameCache.get(member);
        return name != null ? name : member.toString();
    }
}
