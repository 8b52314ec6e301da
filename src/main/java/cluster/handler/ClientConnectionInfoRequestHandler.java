/*
 * Answers a request for one client's connection info from this node's channel registry.
 * findClientInfo looks up the client's channel and reads the connection info stored on it as a
 * channel attribute. When no channel is registered for the id, the reply carries null rather than
 * an error status.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.ext.ClientConnectionInfoRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import registry.ChannelRegistry;
import util.ChannelAttributes;
import options.Option;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientConnectionInfoRequestHandler extends ResponseFutureHandler implements RequestHandler<ClientConnectionInfoRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientConnectionInfoRequestHandler.class);
    private final ChannelRegistry channelRegistry;

    @Inject
    public ClientConnectionInfoRequestHandler(final ChannelRegistry channelRegistry) {
        this.channelRegistry = channelRegistry;
    }

    @Override
    public void handle(@NotNull final ClientConnectionInfoRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received connected clients request from {}.", fromNode);

        // The reply is sent synchronously with response.send; the inherited future helpers are not
        // used.
        response.send(findClientInfo(request.getClientId()));
    }

    /**
     * Returns null when the client has no channel in the local registry. Only a node holding the
     * client's connection gives a non-null answer, and whether the channel is active is not
     * checked here.
     */
    private Option findClientInfo(final String clientId) {
        final Channel channel = channelRegistry.getChannel(clientId);
        if (channel == null) {
            return null;
        }
        return ChannelAttributes.getConnectionInfo(channel);
    }

}
