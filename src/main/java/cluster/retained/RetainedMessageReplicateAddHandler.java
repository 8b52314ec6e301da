/*
 * Stores a single replicated retained message on this node. After the non-null checks, it asks the
 * inherited accessibility check whether the key may be handled here, and stops when it may not.
 * Otherwise it advances the retained message's timestamp by one. It then replaces the stored value
 * for the topic asynchronously, passing the request's vector clock and timestamp, and sends the
 * store future's outcome as the response.
 */
package cluster.retained;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageReplicateAddRequest;
import app.store.AsyncPageStore;

import messaging.RequestResponse;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import retained.RetainedMessage;

import time.TimeCalculator;

import javax.inject.Inject;

import scope.ClientScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

/**
 * Handles replication requests for retained messages.
 */
@LazySingleton
public class RetainedMessageReplicateAddHandler extends AbstractRequestHandler implements RequestHandler<RetainedMessageReplicateAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(RetainedMessageReplicateAddHandler.class);

    private final AsyncPageStore pageStore;
    private final TimeCalculator timeCalculator;

    @Inject
    RetainedMessageReplicateAddHandler(final AsyncPageStore pageStore,
                                                     @Qualifier final ClientScope clientScope,
                                                     @DirectPool final ClientScope directClientScope,
                                                     final NodeIdentity nodeIdentity,
                                                     final ClusterConfigProvider clusterConfigProvider,
                                                     final TimeCalculator timeCalculator) {

        // The base handler receives both client scopes, the node identity and the configured
        // replica count for its accessibility check.
        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount());

        this.pageStore = pageStore;
        this.timeCalculator = timeCalculator;
    }

    /**
     * @param message  The request or notification message that was received
     * @param response The response channel
     * @param sender   The sender
     */
    @Override
    public void handle(@NotNull final RetainedMessageReplicateAddRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received retained message REPLICATE ADD request for topic {}", message.getTopic());

        // The check is given the response and the Void type. When it fails, this method returns
        // without sending anything itself.
        if (!this.isAccessible(message.getKey(), response, Void.class)) {
            return;
        }

        final RetainedMessage retainedMessage = message.getRetainedMessage();
        // Only the message's own timestamp is incremented. For example, a message at 100 becomes
        // increment(100, 1), while the request timestamp given to replaceAsync stays as received.
        retainedMessage.setTimestamp(timeCalculator.increment(retainedMessage.getTimestamp(), 1L));

        // Unlike putAsync in the add handler, replaceAsync takes the request's vector clock, so
        // replicated writes carry their ordering data.
        sendResponse(this.pageStore.replaceAsync(message.getTopic(), retainedMessage, message.getVectorClock(), message.getTimestamp()), response, message.getType());
    }
}
