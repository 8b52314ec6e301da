/*
 * Replies to another node's request for every cluster state this node has recorded, sending the
 * notifier's current states as the result. Nothing from the request is read beyond the non-null
 * checks.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.kind.ClusterStateNotifier;
import app.tag.ClusterStateAllRequest;

import messaging.RequestResponse;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClusterStateAllRequestHandler implements RequestHandler<ClusterStateAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterStateAllRequestHandler.class);

    private final ClusterStateNotifier notifier;

    @Inject
    public ClusterStateAllRequestHandler(final ClusterStateNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final ClusterStateAllRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received all cluster states request form {}.", sender);
        // The reply carries whatever getStates returns at the moment of the call, with no
        // filtering here. The sender is used only in the log line.
        response.sendResult(this.notifier.getStates());
    }
}
