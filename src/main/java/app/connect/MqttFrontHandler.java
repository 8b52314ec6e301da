package app.connect;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import app.ack.PubAck;
import connect.ConnectMessage;
import disconnect.DisconnectPacket;
import packet.PingreqPacket;
import packet.PingrespPacket;
import pubcomp.PubcompPacket;
import publish.PublishMessage;
import pubrec.PubrecPacket;
import pubrel.PubrelPacket;
import suback.SubackPacket;
import subscribe.Subscribe;
import subscription.Subscription;
import unsuback.UnsubackPacket;
import unsubscribe.Unsubscribe;
import util.AttributeKeys;

/**
 * The thin front of the MQTT listener: it answers the protocol's acknowledgements and hands each
 * packet to the node's services. The services (client sessions, topic tree, retained store,
 * {@code PublishDistributor}, client queues, trace recording) come with later issues; each place
 * that calls one is marked "service hook".
 */
public class MqttFrontHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MqttFrontHandler.class);

    private boolean connected;

    @Override
    public void channelRead(final @NotNull ChannelHandlerContext ctx, final @NotNull Object packet) {
        if (packet instanceof ConnectMessage) {
            onConnect(ctx, (ConnectMessage) packet);
            return;
        }
        if (!connected) {
            // MQTT: the first packet of a connection must be CONNECT.
            log.debug("Client {} sent {} before CONNECT, closing", ctx.channel().remoteAddress(), packet.getClass().getSimpleName());
            ctx.close();
            return;
        }
        if (packet instanceof PublishMessage) {
            onPublish(ctx, (PublishMessage) packet);
        } else if (packet instanceof Subscribe) {
            onSubscribe(ctx, (Subscribe) packet);
        } else if (packet instanceof Unsubscribe) {
            final Unsubscribe unsubscribe = (Unsubscribe) packet;
            // service hook: remove the topic filters from the topic tree.
            ctx.writeAndFlush(new UnsubackPacket(unsubscribe.getPacketIdentifier()));
        } else if (packet instanceof PubrelPacket) {
            // service hook: release the QoS 2 message in the incoming message flow.
            ctx.writeAndFlush(new PubcompPacket(((PubrelPacket) packet).getPacketIdentifier()));
        } else if (packet instanceof PingreqPacket) {
            ctx.writeAndFlush(PingrespPacket.INSTANCE);
        } else if (packet instanceof DisconnectPacket) {
            // service hook: end the client session.
            ctx.close();
        }
        // PUBACK, PUBREC and PUBCOMP of the client: service hook, they go to the client queues.
    }

    private void onConnect(final @NotNull ChannelHandlerContext ctx, final @NotNull ConnectMessage connect) {
        if (connected) {
            // MQTT: a second CONNECT is a protocol violation.
            ctx.close();
            return;
        }
        String clientId = connect.getClientId();
        if (clientId.isEmpty()) {
            if (!connect.isCleanStart()) {
                ctx.writeAndFlush(ConnectResults.identifierRejected).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            clientId = UUID.randomUUID().toString();
        }
        connected = true;
        ctx.channel().attr(AttributeKeys.CLIENT_ID).set(clientId);
        // service hook: register the client session (and take over an older connection of the id).
        ctx.writeAndFlush(ConnectResults.accepted).addListener(new ConnectAckListener());
    }

    private void onPublish(final @NotNull ChannelHandlerContext ctx, final @NotNull PublishMessage publish) {
        // service hook: trace recording, the retained store and delivery through the subscriber
        // lookup, the PublishDistributor and the client queues.
        switch (publish.getQos()) {
            case AT_LEAST_ONCE:
                ctx.writeAndFlush(new PubAck(publish.getPacketId()));
                break;
            case EXACTLY_ONCE:
                ctx.writeAndFlush(new PubrecPacket(publish.getPacketId()));
                break;
            default:
                break;
        }
    }

    private void onSubscribe(final @NotNull ChannelHandlerContext ctx, final @NotNull Subscribe subscribe) {
        // service hook: add the subscriptions to the topic tree and send the matching retained
        // messages.
        final List<Integer> granted = new ArrayList<>();
        for (final Subscription subscription : subscribe.getSubscriptions()) {
            granted.add(subscription.getQos().getQosNumber());
        }
        ctx.writeAndFlush(new SubackPacket(subscribe.getPacketIdentifier(), granted));
    }
}
