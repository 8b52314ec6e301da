package app.kind;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of every node this node knows, itself included. A change of a node's state is logged
 * and handed to the listeners (every change) and to the callbacks registered for the new state.
 */
@LazySingleton
public class ClusterStateNotifier {

    private static final Logger log = LoggerFactory.getLogger(ClusterStateNotifier.class);

    private final Map<String, ClusterState> states = new HashMap<>();
    private final List<NodeStateCallback> listeners = new CopyOnWriteArrayList<>();
    private final Map<ClusterState, List<NodeStateCallback>> callbacks = new HashMap<>();

    public synchronized @Nullable ClusterState getState(@NotNull final String nodeId) {
        return states.get(nodeId);
    }

    public void setState(@NotNull final String nodeId, @NotNull final ClusterState state) {
        final ClusterState previous;
        synchronized (this) {
            previous = states.put(nodeId, state);
        }
        notifyChange(nodeId, previous, state);
    }

    /**
     * Sets the state only if the condition matches the states known now; the condition sees them
     * before the change.
     *
     * @return true if the state was set
     */
    public boolean setStateIf(@NotNull final String nodeId, @NotNull final ClusterState state,
                              @NotNull final MessageCondition condition) {
        final ClusterState previous;
        synchronized (this) {
            if (!condition.matches(new HashMap<>(states))) {
                return false;
            }
            previous = states.put(nodeId, state);
        }
        notifyChange(nodeId, previous, state);
        return true;
    }

    /**
     * Forgets a node that left the cluster.
     */
    public synchronized void removeNode(@NotNull final String nodeId) {
        states.remove(nodeId);
    }

    public synchronized @NotNull ImmutableMap<String, ClusterState> getStates() {
        return ImmutableMap.copyOf(states);
    }

    /**
     * The nodes in any of the states, as a new set the caller may change.
     */
    public synchronized @NotNull Set<String> getNodesInStates(@NotNull final ClusterState... wanted) {
        final Set<String> nodes = new HashSet<>();
        for (final Map.Entry<String, ClusterState> entry : states.entrySet()) {
            if (ClusterState.isOneOf(entry.getValue(), wanted)) {
                nodes.add(entry.getKey());
            }
        }
        return nodes;
    }

    /**
     * Called with the new state and the node's id on every change of any node.
     */
    public void addListener(@NotNull final NodeStateCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(@Nullable final NodeStateCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Called with the state and the node's id whenever a node enters the given state.
     */
    public synchronized void register(@NotNull final ClusterState state, @NotNull final NodeStateCallback callback) {
        callbacks.computeIfAbsent(state, s -> new CopyOnWriteArrayList<>()).add(callback);
    }

    private void notifyChange(final String nodeId, final ClusterState previous, final ClusterState state) {
        if (previous == state) {
            return;
        }
        log.info("Cluster node {} changed state from {} to {}", nodeId, previous, state);
        final List<NodeStateCallback> forState;
        synchronized (this) {
            forState = ImmutableList.copyOf(callbacks.getOrDefault(state, ImmutableList.of()));
        }
        for (final NodeStateCallback callback : forState) {
            call(callback, state, nodeId);
        }
        for (final NodeStateCallback listener : listeners) {
            call(listener, state, nodeId);
        }
    }

    private static void call(final NodeStateCallback callback, final ClusterState state, final String nodeId) {
        try {
            callback.callback(state, nodeId);
        } catch (final RuntimeException e) {
            log.error("A cluster state listener failed for node {} in state {}", nodeId, state, e);
        }
    }
}
