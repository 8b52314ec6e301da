/*
 * Handles another node's request to move itself to a cluster state. If the state is already
 * recorded for the sender, the request is acknowledged at once. A sender that is unknown to the
 * channel or outside the current view, or a request arriving while the channel is closed, is
 * denied. Otherwise the requested state chooses the path. NOT_JOINED sends this node's state
 * snapshot to the sender and hands the reply to a join callback. RUNNING switches directly or
 * terminates the sender's work around a transition. JOINING and MERGING query connected nodes.
 * MERGE_MINORITY closes both scopes and asks for the sender's properties before transitioning.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import annotations.Nullable;

import app.binding2.SharedExecutor;
import app.config.ConfigReader;
import app.dispatch.RequestHandler;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.MessageCondition;
import app.kind.NodeStateStore;
import app.kind.NodeTransition;
import app.response.ResponseType;
import app.tag.ClusterStateRequest;
import app.tag.ClusterSyncRequest;
import app.tag.NodeStateSnapshot;
import app.tag.QueryTypes;

import messaging.MessageStatus;
import messaging.RequestResponse;

import options.DefaultRequestOptions;

import cluster.dispatch.ClusterConfigProvider;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import errors.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import scope.ClientScope;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import channel.Channel2;

import callbacks.JoinResultCallback;
import callbacks.StateSyncCallback;

/**
 * Handles cluster state requests. Performs local node state transition when requested.
 */
@LazySingleton
public class ClusterNodeStateRequestHandler implements RequestHandler<ClusterStateRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterNodeStateRequestHandler.class);

    @NotNull
    private final Channel2 channel;
    @NotNull
    private final NodeTransition nodeTransition;
    @NotNull
    private final ClusterStateNotifier notifier;
    @NotNull
    private final ClusterConfigProvider configProvider;
    @NotNull
    private final NodeStateStore nodeStateStore;
    @NotNull
    private final ListeningExecutorService executor;
    /**
     * The qualified scope and the direct-pool scope are opened and closed per sender. During a
     * RUNNING termination, only this one is closed while the direct one stays open.
     */
    @NotNull
    private final ClientScope clientScope;
    @NotNull
    private final ClientScope directClientScope;
    /**
     * Read only for the local topic-tree distribution level in isConfigCompatible.
     */
    @NotNull
    private final ConfigReader configReader;

    @Inject
    ClusterNodeStateRequestHandler(@NotNull final Channel2 channel, final NodeTransition nodeTransition,
                                   @NotNull final ClusterStateNotifier notifier,
                                   @NotNull final ClusterConfigProvider configProvider,
                                   @NotNull final NodeStateStore nodeStateStore,
                                   @SharedExecutor @NotNull final ListeningExecutorService executor,
                                   @Qualifier @NotNull final ClientScope clientScope,
                                   @DirectPool @NotNull final ClientScope directClientScope,
                                   @NotNull final ConfigReader configReader) {

        this.channel = channel;
        this.nodeTransition = nodeTransition;
        this.notifier = notifier;
        this.configProvider = configProvider;
        this.nodeStateStore = nodeStateStore;
        this.executor = executor;
        this.configReader = configReader;
        this.clientScope = clientScope;
        this.directClientScope = directClientScope;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final ClusterStateRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        final ClusterState state = message.getClusterState();

        // Compares with the state this node has recorded for the sender. A repeated request is
        // acknowledged without re-running any transition or touching the scopes.
        if (state == this.notifier.getState(sender)) {
            //state is already set, acknowledge to requester
            logger.trace("Received {} state request from {}, state is already {}", state, sender, state);
            response.acknowledge();
            return;
        }

        // A null address means the channel does not know the sender.
        final Address senderAddress = this.channel.getAddress(sender);

        // Short-circuit order means the view is never queried when the address is null or the
        // channel is closed.
        if (senderAddress == null || this.channel.isClosed() || !this.channel.getJChannel().getView().containsMember(senderAddress)) {
            logger.trace("Ignoring {} state request from node {} which is not part of the current view", state, sender);
            response.sendStatus(MessageStatus.DENIED);
            return;
        }

        logger.trace("Received {} state request from {}.", state, sender);

        switch (state) {
            case NOT_JOINED:
                // The sender receives this node's stored values and timestamps. Its reply map, the
                // requested state and this handler go to the join callback, which runs on the
                // shared executor.
                Futures.addCallback(
                        this.channel.send(createStateRequest(), sender, ImmutableMap.class, executor).execute(new DefaultRequestOptions()),
                        new JoinResultCallback(sender, message.getClusterState(), response, this.nodeStateStore, this.channel, this.nodeTransition, this, this.notifier, this.executor),
                        this.executor);
                break;
            case RUNNING: {

                // switch directly if the sender was merging or joining
                final boolean switchDirectly = this.notifier.setStateIf(sender, ClusterState.RUNNING, new MessageCondition() {
                    @Override
                    public boolean matches(final Map<String, ClusterState> states) {

                        final ClusterState currentSenderState = states.get(sender);
                        // For example, a sender recorded as JOINING matches and switches directly,
                        // while one recorded as NOT_JOINED does not and goes through termination
                        // below.
                        final boolean senderState = ClusterState.isOneOf(currentSenderState, ClusterState.MERGING, ClusterState.JOINING);

                        if (senderState) {

                            ClusterNodeStateRequestHandler.this.clientScope.open(sender);
                            ClusterNodeStateRequestHandler.this.directClientScope.open(sender);
                        }

                        return senderState;
                    }
                });

                if (switchDirectly) {

                    // finishTermination runs before transition on every RUNNING path, including
                    // this direct one where no termination was started.
                    this.nodeTransition.finishTermination(sender);
                    this.nodeTransition.transition(sender, state, response);
                    break;
                }

                // While the sender's previous work is terminated, the qualified scope is closed
                // and the direct scope is kept open.
                this.clientScope.close(sender);
                this.directClientScope.open(sender);

                final ListenableFuture terminationFuture = this.nodeTransition.terminate(sender);
                // RUNNING is recorded right after termination starts, before it completes. A
                // repeated RUNNING request in the meantime is therefore acknowledged by the early
                // check instead of starting a second termination.
                this.notifier.setState(sender, state);

                // Both outcomes reopen both scopes, finish the termination and complete the
                // transition with the original response. A failure is additionally reported, so
                // the scopes are reopened either way.
                Futures.addCallback(terminationFuture, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable final Void result) {

                        ClusterNodeStateRequestHandler.this.clientScope.open(sender);
                        ClusterNodeStateRequestHandler.this.directClientScope.open(sender);

                        ClusterNodeStateRequestHandler.this.nodeTransition.finishTermination(sender);
                        ClusterNodeStateRequestHandler.this.nodeTransition.transition(sender, state, response);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {

                        ClusterNodeStateRequestHandler.this.clientScope.open(sender);
                        ClusterNodeStateRequestHandler.this.directClientScope.open(sender);

                        ClusterNodeStateRequestHandler.this.nodeTransition.finishTermination(sender);
                        ClusterNodeStateRequestHandler.this.nodeTransition.transition(sender, state, response);

                        ErrorReporter.report("Error at node state transition, replication failed:", t);
                    }
                }, this.executor);
                break;
            }
            // JOINING and MERGING share the same query path. The requested state is passed through
            // to the callback.
            case JOINING:
                queryNodes(response, sender, state);
                break;
            case MERGING:
                queryNodes(response, sender, state);
                break;
            case MERGE_MINORITY:
                // Both scopes are closed for the sender and are not reopened anywhere in this
                // method.
                this.directClientScope.close(sender);
                this.clientScope.close(sender);

                // A merging node did not join here: its version, by which the handover to it picks its request
                // format, is asked for as a joining node's is (ClusterSyncHandler), before its merge goes on.
                Futures.addCallback(
                        this.channel.send(createStateRequest(), sender, ImmutableMap.class, executor).execute(new DefaultRequestOptions()),
                        new FutureCallback<ImmutableMap>() {
                            @Override
                            public void onSuccess(@Nullable final ImmutableMap properties) {
                                // Only a non-null version property is stored, keyed by sender. A
                                // null map or a missing version leaves the store unchanged.
                                if (properties != null && properties.get("version") != null) {
                                    nodeStateStore.putValue(sender, (String) properties.get("version"));
                                }
                                // The state is recorded before the transition, matching the order
                                // in the failure branch.
                                notifier.setState(sender, state);
                                nodeTransition.transition(sender, state, response);
                            }

                            @Override
                            public void onFailure(@NotNull final Throwable t) {
                                // A failed property request still records the state and
                                // transitions, just without storing a version.
                                notifier.setState(sender, state);
                                nodeTransition.transition(sender, state, response);
                            }
                        }, this.executor);
                break;
            default:
                // Reached for any constant not listed, for example SHUTTING_DOWN. The exception
                // propagates out of handle and no response is sent.
                throw new IllegalStateException("Received unknown cluster state request.");
        }
    }

    /**
     * Snapshot of this node's stored values and timestamps, sent to the sender on the NOT_JOINED
     * and MERGE_MINORITY paths.
     */
    private NodeStateSnapshot createStateRequest() {
        return new ClusterSyncRequest(this.nodeStateStore.getValues(), this.nodeStateStore.getTimestamps());
    }

    /**
     * Queries all connected nodes that are merging, running or shutting down and hands the
     * combined results to a {@link StateSyncCallback}.
     *
     * @param response The request response
     * @param sender   The id of sender
     * @param state    The requested state
     */
    public void queryNodes(@NotNull final RequestResponse response, @NotNull final String sender, @NotNull final ClusterState state) {

        final Set<String> statesToCheck = this.notifier.getNodesInStates(ClusterState.MERGING, ClusterState.RUNNING, ClusterState.SHUTTING_DOWN);

        final List<ListenableFuture<Boolean>> futures = new ArrayList<>();

        for (final String node : statesToCheck) {

            // Disconnected nodes are left out rather than failing the batch. For example, three
            // recorded nodes with one disconnected yield two queries.
            if (!this.channel.isConnected(node)) {
                //skip nodes that are not connected
                continue;
            }

            // Each query expects a Boolean reply and is sent through the shared executor.
            futures.add(this.channel.send(QueryTypes.STATE_QUERY, node, Boolean.class, this.executor).execute(new ResponseType(Boolean.class)));
        }

        // allAsList fails if any single query fails. With no connected nodes, the list is empty
        // and completes at once with an empty result.
        Futures.addCallback(Futures.allAsList(futures), new StateSyncCallback(response, sender, state, this.notifier,
                        this.nodeTransition, this.directClientScope), this.executor);
    }

    /**
     * Checks whether the given properties match the local transport, discovery and topic tree configuration.
     */
    public boolean isConfigCompatible(@NotNull final ImmutableMap<String, Object> properties) {
        // Both type keys must be present. Without either one, the properties count as
        // incompatible.
        if (properties.containsKey("transport.type") && properties.containsKey("discovery.type")) {
            // equals is called on the local type, so a missing or null remote value compares
            // unequal and returns false.
            if (!configProvider.getTransport().getType().equals(properties.get("transport.type"))) {
                return false;
            }

            if (!configProvider.getDiscoveryConfig().getType().equals(properties.get("discovery.type"))) {
                return false;
            }

            // An absent remote level defaults to 3. For example, no key with a local level of 3
            // passes, while a local level of 2 fails.
            Integer topicTreeLevel = (Integer) properties.get("topic-tree.topic-level-distribution");
            if (topicTreeLevel == null) {
                topicTreeLevel = 3;
            }

            final int localDistributionLevel = this.configReader.getInt("topic-tree.distribution-level");
            if (localDistributionLevel != topicTreeLevel) {
                return false;
            }

            return true;
        }

        return false;
    }
}
