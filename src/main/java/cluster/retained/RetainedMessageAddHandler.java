/*
 * Handles a cluster request to add a retained message for a topic. Processing goes on only when
 * the inherited ownership check, which is also given the response, says the request key is owned
 * by this node. The retained message's timestamp is then advanced by one through the time
 * calculator. The message is stored asynchronously in the page store under its topic, and the
 * store future's outcome is sent back as the response for the request's type.
 */
package cluster.retained;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;

import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.snapshot.RetainedMessageAddRequest;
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

@LazySingleton
public class RetainedMessageAddHandler extends AbstractRequestHandler implements RequestHandler<RetainedMessageAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(RetainedMessageAddHandler.class);

    private final AsyncPageStore pageStore;
    private final TimeCalculator timeCalculator;

    @Inject
    RetainedMessageAddHandler(final AsyncPageStore pageStore, @Qualifier final ClientScope clientScope,
                                            @DirectPool final ClientScope directClientScope, final NodeIdentity nodeIdentity,
                                            
                                            final ClusterConfigProvider clusterConfigProvider,
                                            final TimeCalculator timeCalculator) {


        // Passes both client scopes, the node identity and the configured replica count up to the
        // base handler, whose checks this handler relies on.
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
    public void handle(@NotNull final RetainedMessageAddRequest message, @NotNull final RequestResponse response, @NotNull final String sender) {
        checkNotNull(message, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received retained message ADD request for topic {}", message.getTopic());

        // When the key is not owned locally, this method itself sends nothing further.
        if (this.isOwnedLocally(message.getKey(), response, Void.class)) {

            final RetainedMessage retainedMessage = message.getRetainedMessage();
            // Only the message's own timestamp is bumped before storing: t becomes increment(t,
            // 1). The request's separate timestamp goes to putAsync unchanged.
            retainedMessage.setTimestamp(timeCalculator.increment(retainedMessage.getTimestamp(), 1L));

            // sendResponse turns the page store's put future into the reply, tagged with the
            // request's type.
            sendResponse(this.pageStore.putAsync(message.getTopic(), retainedMessage, message.getTimestamp()), response, message.getType());

        }

    }
}
