/*
 * Disconnects a client connected to this node when another connection claims the same client id,
 * then answers the requesting node. If no local channel exists, an empty reply is sent at once.
 * Otherwise the channel is marked as taken over and may get a session expiry interval. It is then
 * disconnected through the rejector, removed from the registry and closed. If a disconnect future
 * is attached, the reply waits for it. Every path ends in an empty reply; no error status is sent.
 */
package cluster.handler;

import app.dispatch.RequestHandler;
import app.ext.ClientTakeoverRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import annotations.Nullable;
import registry.ChannelRegistry;
import connection.ConnectionRejector;
import util.AttributeKeys;
import errors.ErrorReporter;
import futures.FutureUtils;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClientTakeoverRequestHandler implements RequestHandler<ClientTakeoverRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClientTakeoverRequestHandler.class);

    private final ChannelRegistry channelRegistry;
    private final ConnectionRejector disconnector;

    @Inject
    public ClientTakeoverRequestHandler(final ChannelRegistry channelRegistry,
                                        final ConnectionRejector disconnector) {

        this.channelRegistry = channelRegistry;
        this.disconnector = disconnector;
    }

    @Override
    public void handle(@NotNull final ClientTakeoverRequest request, @NotNull final RequestResponse response, @NotNull final String fromNode) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(fromNode, "Sender must not be null");

        log.trace("Received client takeover request for client {}.", request.getClientId());

        final String clientId = request.getClientId();
        // Long.MAX_VALUE is treated as a marker: only other values overwrite the channel's session
        // expiry interval below.
        final long sessionExpiryIntervalSec = request.getSessionExpiryInterval();

        final Channel channel = channelRegistry.getChannel(clientId);
        if (channel == null) {
            response.sendEmpty();
            return;
        }

        log.debug("Disconnecting already connected client with id {} because another client connects with that id", clientId);

        // The taken-over flag and expiry interval are set before the disconnect call, so both are
        // already on the channel when disconnect handling reads its attributes.
        channel.attr(AttributeKeys.TAKEN_OVER).set(true);
        if (sessionExpiryIntervalSec != Long.MAX_VALUE) {
            channel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).set(sessionExpiryIntervalSec);
        }
        disconnector.disconnect(channel, "Another client connected with the same clientId");

        // Removing the id right after the disconnect means a later lookup for this client id on
        // this node finds no channel, even before the close has completed.
        channelRegistry.removeChannel(clientId);
        channel.close();

        // A null attribute means there is nothing to wait for, and the reply is sent immediately
        // in the else branch.
        final SettableFuture<Void> disconnectWillFuture = channel.attr(AttributeKeys.DISCONNECT_FUTURE).get();

        if (disconnectWillFuture != null) {
            // answer only after the local disconnect has completed
            FutureUtils.addCallback(disconnectWillFuture, new FutureCallback<Void>() {
                @Override
                public void onSuccess(@Nullable final Void result) {
                    response.sendEmpty();
                }

                @Override
                public void onFailure(final Throwable t) {
                    // A failed disconnect still gets the same empty reply as success. The reply is
                    // sent before reporting, so the requester is answered even if reporting
                    // throws.
                    response.sendEmpty();
                    ErrorReporter.report("Exception on client disconnect ", t);
                }
            });
        } else {
            response.sendEmpty();
        }
    }
}
