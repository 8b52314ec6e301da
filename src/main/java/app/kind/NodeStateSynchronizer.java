/*
 * On a node that is not the coordinator, synchronize sends a ClusterStateAllRequest to the
 * coordinator and applies the returned map of node id to ClusterState to the local
 * ClusterStateNotifier. The coordinator completes at once. StateCallback handles the reply on the
 * shared executor and picks one of two paths from the local node's own state. A node that is
 * unknown, NOT_JOINED or MERGE_MINORITY copies the states as they are, while any other node also
 * drives StateTransition start and finish. Both paths keep the two ClientScope record sets in step
 * with each node's state.
 */
package app.kind;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Provider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import channel.Channel2;

import errors.ErrorReporter;

import app.binding2.SharedExecutor;

import app.tag.ClusterStateAllRequest;

import responses.StateResponseMapper;

/**
 * Synchronizes node states over RPC.
 */
@Singleton
public class NodeStateSynchronizer
        implements StateSynchronizer
{
    @annotations.NotNull
    private final ClusterStateNotifier store;

    @annotations.NotNull
    private final Channel2 membership;

    /**
     * Passed to StateCallback as its joinRecords.
     */
    @annotations.NotNull
    private final scope.ClientScope primaryRecords;

    /**
     * Passed to StateCallback as its leaveRecords.
     */
    @annotations.NotNull
    private final scope.ClientScope secondaryRecords;

    @annotations.NotNull
    private final ListeningExecutorService executor;

    @annotations.NotNull
    private final Provider<StateTransition> transitionProvider;

    @Inject
    public NodeStateSynchronizer(
            @annotations.NotNull final ClusterStateNotifier store, @annotations.NotNull final Channel2 membership,
            @Qualifier @annotations.NotNull final scope.ClientScope primaryRecords,
            @DirectPool @annotations.NotNull final scope.ClientScope secondaryRecords,
            @SharedExecutor @annotations.NotNull final ListeningExecutorService executor,
            @annotations.NotNull final Provider<StateTransition> transitionProvider)
    {
        this.store = store;
        this.membership = membership;
        this.primaryRecords = primaryRecords;
        this.secondaryRecords = secondaryRecords;
        this.executor = executor;
        this.transitionProvider = transitionProvider;
    }

    @annotations.NotNull
    @Override
    public ListenableFuture<Void> synchronize()
    {
        // The coordinator is the node this class asks for states, so it has nothing to fetch and
        // returns an already completed future.
        if (membership.getLocalNodeId().equals(membership.getCoordinator())) {
            return Futures.immediateFuture(null);
        }

        // StateCallback completes this future. It is set to null once the map is applied or when
        // the reply is null, and it is set to the exception when the fetch fails.
        final SettableFuture<Void> result = SettableFuture.create();

        // transitionProvider.get() is called once per synchronize, and that one StateTransition
        // serves every entry in the reply.
        Futures.addCallback(fetchRemoteStates(), new StateCallback(result, store, primaryRecords,
                secondaryRecords,
                transitionProvider.get(),
                membership), executor);
        return result;
    }

    @annotations.NotNull
    @Override
    public ListenableFuture<Map> fetchRemoteStates()
    {
        // Although it is named localKey, this holds the coordinator's id, so the request goes to
        // the coordinator.
        final String localKey = membership.getCoordinator();

        // Sends with the channel's RPC timeout and expects a Map reply. The response then passes
        // through StateResponseMapper before StateCallback sees it.
        return membership.send(
                ClusterStateAllRequest.INSTANCE,
                localKey, Map.class,
                membership.getRpcTimeout(), executor).map(new StateResponseMapper(this));
    }

    /**
     * Implements the raw FutureCallback, so onSuccess receives an Object and casts it to Map
     * without a type check.
     */
    static class StateCallback
            implements FutureCallback
    {
        private static final Logger log = LoggerFactory.getLogger(StateCallback.class);

        @annotations.NotNull
        private final SettableFuture<Void> result;

        @annotations.NotNull
        private final ClusterStateNotifier store;

        @annotations.NotNull
        private final scope.ClientScope joinRecords;

        @annotations.NotNull
        private final scope.ClientScope leaveRecords;

        @annotations.NotNull
        private final StateTransition transition;

        @annotations.NotNull
        private final Channel2 membership;

        StateCallback(
                @annotations.NotNull final SettableFuture<Void> result,
                @annotations.NotNull final ClusterStateNotifier store,
                @annotations.NotNull final scope.ClientScope joinRecords,
                @annotations.NotNull final scope.ClientScope leaveRecords,
                @annotations.NotNull final StateTransition transition,
                @annotations.NotNull final Channel2 membership)
        {
            this.result = result;
            this.store = store;
            this.joinRecords = joinRecords;
            this.leaveRecords = leaveRecords;
            this.transition = transition;
            this.membership = membership;
        }

        /**
         * A null map completes the result without touching the store or the record sets.
         */
        public void applyStates(@annotations.Nullable final Map result)
        {
            if (result == null) {
                this.result.set(null);
                return;
            }
            final ClusterState overallState = store.getState(membership.getLocalNodeId());

            // A missing local state counts like UNKNOWN
            if (ClusterState.isOneOf(overallState, null, ClusterState.UNKNOWN, ClusterState.NOT_JOINED,
                    ClusterState.MERGE_MINORITY))
            {
                applyPrimaryStates(result);
            }
            else {
                applyTransitions(result);
            }
            // The result completes as soon as the loop ends. It does not wait for any future
            // returned by transition.start.
            this.result.set(null);
        }

        private void applyPrimaryStates(final Map<String, ClusterState> result)
        {
            for (Map.Entry<String, ClusterState> entry : result.entrySet()) {
                final ClusterState knownState = store.getState(entry.getKey());
                // Skips entries that match what the store already has. A null known state never
                // matches, so a node the store does not yet know is always processed.
                if (knownState != null && knownState == entry.getValue()) {
                    continue;
                }

                final Address address = membership.getAddress(entry.getKey());
                // The null check on address comes first so containsMember never receives null.
                // Nodes outside the current channel view, or any node once the channel is closed,
                // are left unchanged.
                if (address == null || membership.isClosed()
                        || !membership.getChannel().getView().containsMember(address))
                {
                    continue;
                }

                log.trace("Accepting primary partition state {} for node {}",
                        entry.getValue(), entry.getKey());

                // RUNNING puts the node in both sets, JOINING or MERGING keeps it only in
                // leaveRecords, and NOT_JOINED or MERGE_MINORITY removes it from both. Any other
                // state changes nothing.
                switch (entry.getValue()) {
                    case RUNNING:
                        joinRecords.add(entry.getKey());
                        leaveRecords.add(entry.getKey());
                        store.setState(entry.getKey(), entry.getValue());
                        break;

                    case JOINING:
                    case MERGING:
                        joinRecords.remove(entry.getKey());
                        leaveRecords.add(entry.getKey());
                        store.setState(entry.getKey(), entry.getValue());
                        break;

                    case NOT_JOINED:
                    case MERGE_MINORITY:
                        joinRecords.remove(entry.getKey());
                        leaveRecords.remove(entry.getKey());
                        store.setState(entry.getKey(), entry.getValue());
                        break;
                }
            }
        }

        /**
         * Uses the same skip rules as applyPrimaryStates. It differs in that RUNNING goes through
         * transitionRunningNode and JOINING or MERGING also start a transition.
         */
        private void applyTransitions(final Map<String, ClusterState> result)
        {
            for (Map.Entry<String, ClusterState> entry : result.entrySet()) {
                final ClusterState knownState = store.getState(entry.getKey());
                if (knownState != null && knownState == entry.getValue()) {
                    continue;
                }

                final Address address = membership.getAddress(entry.getKey());
                if (address == null || membership.isClosed()
                        || !membership.getChannel().getView().containsMember(address))
                {
                    continue;
                }

                log.trace("Transitioning node {} to state {}", entry.getKey(), entry.getValue());

                switch (entry.getValue()) {
                    case RUNNING:
                        transitionRunningNode(entry);
                        break;

                    case JOINING:
                    case MERGING:
                        joinRecords.remove(entry.getKey());
                        leaveRecords.add(entry.getKey());
                        store.setState(entry.getKey(), entry.getValue());
                        // The future returned by start is not observed here, unlike in
                        // transitionRunningNode.
                        transition.start(entry.getKey());
                        break;

                    case NOT_JOINED:
                    case MERGE_MINORITY:
                        joinRecords.remove(entry.getKey());
                        leaveRecords.remove(entry.getKey());
                        store.setState(entry.getKey(), entry.getValue());
                        break;
                }
            }
        }

        private void transitionRunningNode(@annotations.NotNull final Map.Entry<String, ClusterState> entry)
        {
            // The condition reads the store's known map. When it sees the node as MERGING or
            // JOINING, it adds the node to both record sets before returning true.
            final boolean hasFrom = store
                    .setStateIf(entry.getKey(), ClusterState.RUNNING, new MessageCondition()
                    {

                        @Override
                        public boolean matches(
                                @annotations.NotNull final Map<String, ClusterState> knownClusterState)
                        {
                            final boolean joining = ClusterState.isOneOf(knownClusterState.get(entry.getKey()),
                                    ClusterState.MERGING, ClusterState.JOINING);
                            if (joining) {
                                joinRecords.add(entry.getKey());
                                leaveRecords.add(entry.getKey());
                            }
                            return joining;
                        }
                    });
            // When setStateIf returns true, the node is treated as having finished its join, so
            // the transition is closed and no new one starts.
            if (hasFrom) {
                transition.finish(entry.getKey());
                return;
            }

            // Otherwise the node is held out of joinRecords while a new transition runs. start is
            // called before setState records RUNNING.
            joinRecords.remove(entry.getKey());
            leaveRecords.add(entry.getKey());

            final ListenableFuture<Void> future = transition.start(entry.getKey());
            store.setState(entry.getKey(), entry.getValue());
            // Runs on the thread that completes the transition future. Success and failure both
            // restore the node to both sets, but only success calls finish. A failure is reported
            // and the transition is left unfinished.
            Futures.addCallback(future, new FutureCallback<Void>()
            {
                public void handleSuccess(@annotations.Nullable final Void result)
                {
                    joinRecords.add(entry.getKey());
                    leaveRecords.add(entry.getKey());
                    transition.finish(entry.getKey());
                }

                @Override
                public void onFailure(@annotations.NotNull final Throwable t)
                {
                    joinRecords.add(entry.getKey());
                    leaveRecords.add(entry.getKey());
                    ErrorReporter.report("Error at node state transition, replication failed:", t);
                }

                @Override
                public void onSuccess(@annotations.Nullable final Void result)
                {
                    // handleSuccess is a plain helper, and this override is the only caller.
                    handleSuccess(result);
                }
            }, MoreExecutors.directExecutor());
        }

        @Override
        public void onFailure(@annotations.NotNull final Throwable t)
        {
            // A failed fetch applies no states and passes the exception on to the future returned
            // by synchronize.
            result.setException(t);
        }

        @Override
        public void onSuccess(@annotations.Nullable final Object result)
        {
            applyStates((Map) result);
        }
    }
}
