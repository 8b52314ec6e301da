package app.dispatch;

import app.ext.ForwardRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import cluster.dispatch.NodeIdentity;
import registry.ChannelRegistry;
import io.netty.channel.Channel;
import scope.ClientScope;
import sender.MessageSender;

/**
 * Adds channel-registry checks to the inherited ownership checks, so a key with a registered
 * channel counts as handled by this node.
 */
public abstract class AbstractChannelRequestHandler extends AbstractRequestHandler {

    protected final ChannelRegistry channelRegistry;
    private final MessageSender messageSender;

    protected AbstractChannelRequestHandler(final ClientScope localRegistry,
                                            final ClientScope remoteRegistry,
                                            final NodeIdentity identity,
                                            int replicationFactor,
                                            final ChannelRegistry channelRegistry,
                                            final MessageSender messageSender) {
        super(localRegistry, remoteRegistry, identity, replicationFactor);
        this.channelRegistry = channelRegistry;
        this.messageSender = messageSender;
    }

    /**
     * Checks if the value of the given key can be reached from the local node
     * or an active channel is currently registered to the given key
     *
     * @param key      the key
     * @param response the request response, used if the node is not responsible
     * @return true if the key is reachable or has an active channel, false otherwise.
     */
    @Override
    protected <T> boolean isAccessible(final String key, final RequestResponse response, final Class<T> typeToken) {
        // If the local node is in the replica set, return true
        if (localRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // OR the local node is in the replica set of the remote registry
        if (remoteRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // OR the local node is the owner according to the remote registry
        if (remoteRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // If the local node is the owner, return true
        if (localRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // OR a channel is currently registered
        final Channel channel = channelRegistry.getChannel(key);
        // getChannel can return null when no channel is registered. An inactive channel does not
        // count.
        if (channel != null && channel.isActive()) {
            return true;
        }

        // Reached only when neither registry lists this node for the key and no active channel
        // exists.
        if (typeToken.equals(Void.class)) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
        } else {
            response.sendStatusWithResult(MessageStatus.NOT_RESPONSIBLE, null);
        }

        return false;
    }

    /**
     * Sends a ForwardRequest, carrying this node's id, to the owner named by the local registry.
     * The result of send is not returned, so the caller cannot wait on it.
     */
    protected void forward(String key) {
        final ForwardRequest request = new ForwardRequest(key, identity.getNodeId(), true, Long.MAX_VALUE);
        messageSender.send(request, localRegistry.getOwner(key), Void.class);
    }

    /**
     * Checks if the local node is the owner or part of the replica set of the given key,
     * or the channel registry contains the key.
     *
     * @param key      the key
     * @param response the request response, used if the node is not responsible
     * @return true if the local node is responsible for the key, false otherwise.
     */
    @Override
    protected <T> boolean isReplicaOwner(final String key, final RequestResponse response, final Class<T> typeToken) {
        // If the local node is the owner, return true
        if (localRegistry.getOwner(key).equals(identity.getNodeId())) {
            return true;
        }

        // If the local node is in the replica set, return true
        if (localRegistry.getReplicas(key, replicationFactor).contains(identity.getNodeId())) {
            return true;
        }

        // Here, being registered is enough; unlike isAccessible, the channel's active state is not
        // checked.
        if(channelRegistry.containsChannel(key)){
            return true;
        }

        if (typeToken.equals(Void.class)) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
        } else {
            response.sendStatusWithResult(MessageStatus.NOT_RESPONSIBLE, null);
        }

        return false;
    }

}
