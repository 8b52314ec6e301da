package app.dispatch2;

import annotations.NotNull;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.ext.ForwardRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import cluster.dispatch.NodeIdentity;
import persistence.MessageQueue;
import registry.ChannelRegistry;
import util.AttributeKeys;
import util.ChannelFlags;
import io.netty.channel.Channel;
import scope.ClientScope;
import qualifiers.Qualifier;
import queue.QueueUnregisterRequest;
import channel.Channel2;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for publish available notifications.
 */
public class PublishAvailableHandler extends ResponseFutureHandler implements RequestHandler<QueueUnregisterRequest> {

    @NotNull private static final Logger LOG = LoggerFactory.getLogger(PublishAvailableHandler.class);

    @NotNull private final ChannelRegistry channelRegistry;
    @NotNull private final MessageQueue availabilityTracker;
    @NotNull private final NodeIdentity localNode;
    @NotNull private final ClientScope addressResolver;
    @NotNull private final Channel2 requestSender;

    /**
     * Constructs a new handler for publish available request handling.
     *  @param channelRegistry           used to look up the channel to publish on
     * @param availabilityTracker       the tracker for messages to publish
     * @param localNode                 the node identity of the local clusterNode
     * @param addressResolver               used for publish request forwarding
     * @param requestSender             used for publish request forwarding
     */
    @Inject
    public PublishAvailableHandler(@NotNull ChannelRegistry channelRegistry,
                                   @NotNull MessageQueue availabilityTracker,
                                   @NotNull NodeIdentity localNode,
                                   @Qualifier @NotNull ClientScope addressResolver,
                                   @NotNull Channel2 requestSender) {
        this.channelRegistry = channelRegistry;
        this.availabilityTracker = availabilityTracker;
        this.localNode = localNode;
        this.addressResolver = addressResolver;
        this.requestSender = requestSender;
    }

    @Override
    public void handle(@NotNull QueueUnregisterRequest request, @NotNull RequestResponse response,
                       @NotNull String from) {
        // These checks sit outside the try, so a null argument throws instead of being answered
        // FAILED.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(from, "Sender must not be null");

        LOG.trace("Received PublishAvailableRequest");

        try {
            // look up the channel of the target
            String nodeId = request.getClientId();
            Channel publishChannel = channelRegistry.lookupChannel(nodeId);
            // A null channel means this node does not take the request for this id.
            if (publishChannel == null) {
                // we are not responsible but need to notify the cluster
                response.complete(MessageStatus.NOT_RESPONSIBLE);
                // The sender is answered NOT_RESPONSIBLE before the change is sent, so the reply
                // does not wait on that request. The change names this node and goes to the node
                // the id resolves to.
                ForwardRequest change = new ForwardRequest(nodeId, localNode.getNodeId(), true,
                        Long.MAX_VALUE);
                requestSender.send(change, addressResolver.resolveNode(nodeId), Void.class);
            } else {
                // acknowledge that there are additional packages waiting
                publishChannel.attr(AttributeKeys.PENDING_COUNT).get().incrementAndGet();
                // The pending count is raised whether or not publishing is paused, so paused
                // channels still record waiting messages. A channel without that attribute throws
                // on the increment and is answered FAILED.
                if (ChannelFlags.isPaused(publishChannel)) {
                    // publishing is paused, so only acknowledge the request
                    response.complete();
                } else {
                    // mark messages as available and trigger publishing
                    availabilityTracker.notifyAvailable(nodeId);
                    // The reply is sent only after notifyAvailable has returned. If that call
                    // throws, the caller gets FAILED instead.
                    response.complete();
                }
            }
        } catch (Exception e) {
            // Any failure, including one while sending the responsibility change, is answered
            // FAILED and logged.
            response.complete(MessageStatus.FAILED);
            LOG.error("Exception while procession publish available request", e);
        }
    }
}
