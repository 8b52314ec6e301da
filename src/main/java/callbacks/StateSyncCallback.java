package callbacks;

import annotations.NotNull;
import annotations.Nullable;

import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.NodeTransition;

import com.google.common.util.concurrent.FutureCallback;

import messaging.MessageStatus;
import messaging.RequestResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scope.ClientScope;

import java.util.List;

/**
 * The answers of the settled nodes to a state query for a node that wants to join or merge. If
 * every node agrees, the node's state is recorded, it is put on the ring of reachable nodes and the
 * transition runs; otherwise (a node is busy or did not answer) the node is answered BUSY and asks
 * again later.
 */
public class StateSyncCallback implements FutureCallback<List<Boolean>> {

    private static final Logger log = LoggerFactory.getLogger(StateSyncCallback.class);

    private final RequestResponse response;
    private final String sender;
    private final ClusterState state;
    private final ClusterStateNotifier notifier;
    private final NodeTransition nodeTransition;
    private final ClientScope directClientScope;

    public StateSyncCallback(@NotNull final RequestResponse response, @NotNull final String sender,
                             @NotNull final ClusterState state, @NotNull final ClusterStateNotifier notifier,
                             @NotNull final NodeTransition nodeTransition, @NotNull final ClientScope directClientScope) {
        this.response = response;
        this.sender = sender;
        this.state = state;
        this.notifier = notifier;
        this.nodeTransition = nodeTransition;
        this.directClientScope = directClientScope;
    }

    @Override
    public void onSuccess(@Nullable final List<Boolean> answers) {
        if (answers != null && !answers.contains(Boolean.FALSE) && !answers.contains(null)) {
            notifier.setState(sender, state);
            directClientScope.open(sender);
            nodeTransition.transition(sender, state, response);
            return;
        }
        log.debug("Node {} has to wait before it changes to {}", sender, state);
        response.sendStatus(MessageStatus.BUSY);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        log.debug("State query for node {} failed", sender, t);
        response.sendStatus(MessageStatus.BUSY);
    }
}
