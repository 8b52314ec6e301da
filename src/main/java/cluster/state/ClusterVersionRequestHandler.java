/*
 * Records a timestamp sent by another node. The request's type and timestamp are stored in the
 * node state store, and the request is acknowledged. The sender appears only in the log line.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.kind.NodeStateStore;
import app.tag.ClusterVersionRequest;

import messaging.RequestResponse;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClusterVersionRequestHandler implements RequestHandler<ClusterVersionRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterVersionRequestHandler.class);
    private final NodeStateStore nodeStateStore;

    @Inject
    public ClusterVersionRequestHandler(final NodeStateStore nodeStateStore) {
        this.nodeStateStore = nodeStateStore;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final ClusterVersionRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received cluster version request from {}.", sender);
        final String type = message.getType();
        final long timeStamp = message.getTimestamp();
        // The key is the request's type, not the sender, so two senders with the same type address
        // the same entry.
        this.nodeStateStore.putTimestamp(type, timeStamp);
        // The acknowledgement is sent right after the store call returns, with no check of the
        // stored value.
        response.acknowledge();
    }
}
