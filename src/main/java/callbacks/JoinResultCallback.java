/*
 * Decides what happens to one join request once the joining node's properties arrive. With a
 * compatible map, it records the node, its version when one is given, and its state. It then
 * passes the original response on to the node transition. In every other case it answers the
 * response directly with a status, so a refused or silent node is never added to the store.
 */
package callbacks;

import annotations.NotNull;
import annotations.Nullable;

import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.NodeStateStore;
import app.kind.NodeTransition;

import channel.Channel2;

import cluster.state.ClusterNodeStateRequestHandler;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListeningExecutorService;

import errors.ErrorReporter;

import messaging.MessageStatus;
import messaging.RequestResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The answer of a node that asked to join (state NOT_JOINED) to this node's node values: its
 * cluster properties. A node configured like this one is recorded NOT_JOINED and answered; one
 * configured otherwise is refused with FAILED, and a node that did not answer is answered BUSY so
 * it asks again.
 */
public class JoinResultCallback implements FutureCallback<ImmutableMap> {

    private static final Logger log = LoggerFactory.getLogger(JoinResultCallback.class);

    private final String sender;
    private final ClusterState state;
    private final RequestResponse response;
    private final NodeStateStore nodeStateStore;
    private final Channel2 channel;
    private final NodeTransition nodeTransition;
    private final ClusterNodeStateRequestHandler handler;
    private final ClusterStateNotifier notifier;
    private final ListeningExecutorService executor;

    public JoinResultCallback(@NotNull final String sender, @NotNull final ClusterState state,
                              @NotNull final RequestResponse response, @NotNull final NodeStateStore nodeStateStore,
                              @NotNull final Channel2 channel, @NotNull final NodeTransition nodeTransition,
                              @NotNull final ClusterNodeStateRequestHandler handler,
                              @NotNull final ClusterStateNotifier notifier,
                              @NotNull final ListeningExecutorService executor) {
        this.sender = sender;
        this.state = state;
        this.response = response;
        this.nodeStateStore = nodeStateStore;
        this.channel = channel;
        this.nodeTransition = nodeTransition;
        this.handler = handler;
        this.notifier = notifier;
        this.executor = executor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(@Nullable final ImmutableMap properties) {
        // A null map is refused the same way as an incompatible one. It is checked first, so the
        // compatibility check never receives null.
        if (properties == null || !handler.isConfigCompatible(properties)) {
            log.error("Node {} is configured differently from node {} and may not join the cluster.",
                    nodeStateStore.describeNode(sender), channel.getLocalNodeId());
            // Returning right after the status keeps the node out of the store and away from the
            // transition.
            response.sendStatus(MessageStatus.FAILED);
            return;
        }
        // Order matters: first the node is recorded, then its version, then its state, and last
        // the transition that takes over the response.
        nodeStateStore.addNode(sender);
        // The version is optional, and without it no value is stored. The raw map gives no type
        // checking, so a value that is not a String makes the cast throw.
        if (properties.get("version") != null) {
            nodeStateStore.putValue(sender, (String) properties.get("version"));
        }
        // The notifier gets the same state that the transition is then given, and it gets it
        // before the transition runs.
        notifier.setState(sender, state);
        nodeTransition.transition(sender, state, response);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        ErrorReporter.report("Node " + sender + " did not answer the node values", t);
        // The request gets no FAILED answer here. The node is asked to try again rather than being
        // refused.
        response.sendStatus(MessageStatus.BUSY);
    }
}
