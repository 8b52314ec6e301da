/*
 * Answers QueryTypes requests by passing the sender to NodeTransition and sending its Boolean back
 * on the response, with a trace log for each request.
 */
package cluster.state;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.kind.NodeTransition;
import app.tag.QueryTypes;

import messaging.RequestResponse;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers another node's state questions with a Boolean: STATE_QUERY whether no other node is
 * joining or merging now, REPLICATION_FINISHED whether this node has finished replicating its data
 * to the sender.
 */
@LazySingleton
public class ClusterQueryTypesHandler implements RequestHandler<QueryTypes> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterQueryTypesHandler.class);

    private final NodeTransition nodeTransition;

    @Inject
    public ClusterQueryTypesHandler(final NodeTransition nodeTransition) {
        this.nodeTransition = nodeTransition;
    }

    @Override
    public void handle(@NotNull final QueryTypes message, @NotNull final RequestResponse response, @NotNull final String sender) {
        // Null arguments fail here with a NullPointerException, before anything is logged or sent.
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received {} query from {}.", message, sender);
        // Each known type sends exactly one result.
        switch (message) {
            case STATE_QUERY:
                response.sendResult(nodeTransition.isStateChangeAllowed(sender));
                break;
            case REPLICATION_FINISHED:
                response.sendResult(nodeTransition.isReplicationFinished(sender));
                break;
            default:
                // An unknown type throws after nothing has been sent, so the response gets no
                // result from this handler.
                throw new IllegalStateException("Received unknown query type " + message);
        }
    }
}
