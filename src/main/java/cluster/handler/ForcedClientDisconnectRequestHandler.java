/*
 * Forcibly disconnects a client connected to this node and tells the requester whether it did. If
 * the registry has no channel for the id, false is sent at once. Otherwise the send-will flag and
 * possibly a session expiry interval are stored on the channel. Log and disconnect texts are
 * chosen by the request reason, and the MQTT 5 or legacy disconnector is chosen by the channel's
 * protocol version. true is sent only when the channel's close future completes.
 */
package cluster.handler;

import app.dispatch.RequestHandler;
import app.ext.ForceClientDisconnectRequest;
import messaging.RequestResponse;
import annotations.NotNull;
import registry.ChannelRegistry;
import connection.ConnectionRejector;
import disconnect.LegacyDisconnector;
import disconnect.V5Disconnector;
import protocol.ProtocolVersion;
import reason.DisconnectReasonCode;
import util.AttributeKeys;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for a {@link ForceClientDisconnectRequest} which will disconnect a client forcibly.
 */
@LazySingleton
public class ForcedClientDisconnectRequestHandler implements RequestHandler<ForceClientDisconnectRequest> {

    private static final Logger log = LoggerFactory.getLogger(ForcedClientDisconnectRequestHandler.class);

    private final ChannelRegistry channelRegistry;
    private final ConnectionRejector disconnector;
    private final LegacyDisconnector legacyDisconnector;
    private final V5Disconnector v5Disconnector;

    @Inject
    public ForcedClientDisconnectRequestHandler(final ChannelRegistry channelRegistry,
                                                final ConnectionRejector disconnector,
                                                final LegacyDisconnector legacyDisconnector,
                                                final V5Disconnector v5Disconnector) {

        this.channelRegistry = channelRegistry;
        this.disconnector = disconnector;
        this.legacyDisconnector = legacyDisconnector;
        this.v5Disconnector = v5Disconnector;
    }

    @Override
    public void handle(@NotNull final ForceClientDisconnectRequest request, @NotNull final RequestResponse response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        final String clientId = request.getClientId();
        final boolean sendWill = request.getSendWill();
        // The client id gets its own null check because it is used both for the registry lookup
        // and in the formatted messages.
        checkNotNull(clientId, "ClientId must not be null");

        log.trace("Received forced client disconnect request for client '{}' from node {}.", clientId, sender);

        final Channel connectedChannel = channelRegistry.getChannel(clientId);

        if (connectedChannel == null) {
            // false means the client is not connected here. The true reply below is sent only
            // after the channel has actually closed.
            response.send(false);
            log.trace("Ignoring forced client disconnect request for client '{}', because client is not connected.", clientId);
            return;
        }

        // The send-will flag is stored on the channel before disconnecting, so it is in place when
        // the disconnect runs.
        connectedChannel.attr(AttributeKeys.SEND_WILL).set(sendWill);
        // Long.MAX_VALUE is treated as a marker: only other timestamp values are written to the
        // channel's session expiry interval attribute.
        if (request.getTimestamp() != Long.MAX_VALUE) {
            connectedChannel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).set(request.getTimestamp());
        }

        // A channel with no protocol version attribute yields null. Null fails the MQTTv5
        // comparison below, so such a channel goes to the legacy disconnector.
        final ProtocolVersion protocolVersion = connectedChannel.attr(AttributeKeys.PROTOCOL_VERSION).get();

        final String logMessage;
        final String disconnectMessage;

        // Only EXTENSION has its own texts. Every other reason value takes the default branch,
        // whose log message also includes request.getMessage().
        switch (request.getReason()) {
            case EXTENSION:
                logMessage = String.format("Disconnecting client with clientId '%s' forcibly via extension system.", clientId);
                disconnectMessage = "Disconnected via extension system";
                break;
            default:
                logMessage = String.format("Disconnecting client with clientId '%s' forcibly by user '%s' via Acme Control Center.", clientId, request.getMessage());
                disconnectMessage = "Disconnected via Acme Control Center";
        }

        if (protocolVersion == ProtocolVersion.MQTTv5) {
            // Only the MQTT 5 path passes a reason code, ADMINISTRATIVE_ACTION. Both paths pass
            // null as the last argument.
            v5Disconnector.disconnect(connectedChannel, logMessage, disconnectMessage, DisconnectReasonCode.ADMINISTRATIVE_ACTION, null);
        } else {
            legacyDisconnector.disconnect(connectedChannel, logMessage, disconnectMessage, null, null);
        }

        // Netty runs this listener when the close completes, or immediately if the channel is
        // already closed. In either case true is sent once, after the connection is gone.
        connectedChannel.closeFuture().addListener((ChannelFutureListener) future -> response.send(true));
    }
}
