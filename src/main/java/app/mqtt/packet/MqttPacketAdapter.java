/*
 * Converts between netty's MQTT codec messages and the project's packet objects inside one channel
 * pipeline. decode maps each inbound message through toPacket and records two things from a
 * CONNECT: whether its protocol level is MQTT 5, and whether its client id was empty. encode reads
 * those two flags back when it builds the CONNACK and sends every other outbound object through
 * toMqttMessage. A null result there means an unknown type, which encode passes on unchanged. The
 * flags are plain instance fields set in decode and read in encode, so a correct CONNACK relies on
 * the same instance having decoded the CONNECT first.
 */
package app.mqtt.packet;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttProperties;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttReasonCodeAndPropertiesVariableHeader;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import app.ack.PubAck;
import app.binding.ClientSessionStore;
import connect.ConnectMessage;
import disconnect.DisconnectPacket;
import metrics.IncomingMessageCounter;
import metrics.SubscriptionProvider;
import mqtt.Qos;
import packet.ConnackPacket;
import packet.PingreqPacket;
import packet.PingrespPacket;
import packet.ReturnCode;
import pubcomp.PubcompPacket;
import publish.PublishFactory;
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
 * The thin adapter behind "mqtt_message_decoder" (netty's MQTT decoder): it turns netty's MQTT
 * messages into the project's packets, and the project's packets into netty's MQTT messages for
 * netty's encoder. A message the decoder could not read closes the connection. It counts the
 * PUBLISHes it reads and writes in the node's incoming and outgoing PUBLISH counters.
 */
public class MqttPacketAdapter extends MessageToMessageCodec<MqttMessage, Object> {

    private static final Logger log = LoggerFactory.getLogger(MqttPacketAdapter.class);

    /**
     * MetricRegistry.counter returns the counter already registered under a name or creates it, so
     * every adapter adds to the same two counts.
     */
    private final @NotNull Counter incoming;
    private final @NotNull Counter outgoing;
    /** Whether the client connected with MQTT 5, and whether it left the choice of its client id to the node. */
    private boolean mqtt5;
    /**
     * Both flags stay false until a CONNECT is decoded, so a CONNACK built before that uses the
     * pre-MQTT 5 return code and carries no assigned id.
     */
    private boolean clientIdAssigned;

    public MqttPacketAdapter(final @NotNull MetricRegistry metricRegistry) {
        this.incoming = metricRegistry.counter(IncomingMessageCounter.INCOMING);
        this.outgoing = metricRegistry.counter(SubscriptionProvider.OUTGOING);
    }

    @Override
    protected void decode(final @NotNull ChannelHandlerContext ctx, final @NotNull MqttMessage msg, final @NotNull List<Object> out) {
        // A message the decoder failed on still arrives here, marked in decoderResult; closing
        // without adding to out keeps a partly read packet away from later handlers.
        if (msg.decoderResult().isFailure()) {
            log.debug("Malformed MQTT packet from {}, closing: {}", ctx.channel().remoteAddress(), msg.decoderResult().cause().getMessage());
            ctx.close();
            return;
        }
        final Object packet = toPacket(msg);
        // Counted after conversion, so only messages that became a PublishMessage are counted.
        if (packet instanceof PublishMessage) {
            incoming.inc();
        }
        if (packet instanceof ConnectMessage) {
            // MQTT 5's protocol level is 5; for example, a version 4 (3.1.1) CONNECT leaves mqtt5
            // false.
            mqtt5 = ((ConnectMessage) packet).getProtocolVersion() == MqttVersion.MQTT_5.protocolLevel();
            // An empty client id asks the node to choose one, and the CONNACK later reports that
            // choice to an MQTT 5 client.
            clientIdAssigned = ((ConnectMessage) packet).getClientId().isEmpty();
        }
        // toPacket returns null for the types it drops, and those are not passed on.
        if (packet != null) {
            out.add(packet);
        }
    }

    /**
     * Switches on the fixed-header type and casts to netty's matching subclass, relying on netty's
     * decoder building that subclass for each type.
     */
    private static Object toPacket(final @NotNull MqttMessage msg) {
        switch (msg.fixedHeader().messageType()) {
            case CONNECT: {
                final MqttConnectMessage connect = (MqttConnectMessage) msg;
                final MqttProperties properties = connect.variableHeader().properties();
                final boolean clean = connect.variableHeader().isCleanSession();
                // Session expiry worked through: version 4 with clean false gives
                // SESSION_EXPIRY_NEVER, and version 5 without the property gives 0. A version 5
                // value of -1 held as int becomes 4294967295 through toUnsignedLong. An absent
                // Receive Maximum falls back to 65535 and an absent Topic Alias Maximum to 0, MQTT
                // 5's defaults.
                return new ConnectMessage(connect.payload().clientIdentifier(),
                        connect.variableHeader().version(),
                        clean,
                        connect.variableHeader().keepAliveTimeSeconds(),
                        connect.payload().userName(),
                        connect.payload().passwordInBytes(),
                        // MQTT 5 names the session expiry interval (none: 0); before it a session that is not clean never expires
                        connect.variableHeader().version() < 5 ? (clean ? 0 : ClientSessionStore.SESSION_EXPIRY_NEVER)
                                : Integer.toUnsignedLong(property(properties, MqttProperties.MqttPropertyType.SESSION_EXPIRY_INTERVAL, 0)),
                        property(properties, MqttProperties.MqttPropertyType.RECEIVE_MAXIMUM, 65535),
                        property(properties, MqttProperties.MqttPropertyType.TOPIC_ALIAS_MAXIMUM, 0));
            }
            case PUBLISH: {
                final MqttPublishMessage publish = (MqttPublishMessage) msg;
                // ByteBufUtil.getBytes copies the payload out of netty's buffer into a byte array,
                // and the timestamp is the moment this node converted the message.
                return new PublishFactory.PublishBuilder()
                        .packetId(publish.variableHeader().packetId())
                        .qos(Qos.fromValue(publish.fixedHeader().qosLevel().value()))
                        .dup(publish.fixedHeader().isDup())
                        .withRetain(publish.fixedHeader().isRetain())
                        .topic(publish.variableHeader().topicName())
                        .payload(ByteBufUtil.getBytes(publish.payload()))
                        .timestamp(System.currentTimeMillis())
                        .build();
            }
            // These four acknowledgement types carry only a packet id, read through packetId.
            case PUBACK:
                return new PubAck(packetId(msg));
            case PUBREC:
                return new PubrecPacket(packetId(msg));
            case PUBREL:
                return new PubrelPacket(packetId(msg));
            case PUBCOMP:
                return new PubcompPacket(packetId(msg));
            case SUBSCRIBE: {
                final MqttSubscribeMessage subscribe = (MqttSubscribeMessage) msg;
                final ImmutableList.Builder<Subscription> subscriptions = ImmutableList.builder();
                for (final MqttTopicSubscription topic : subscribe.payload().topicSubscriptions()) {
                    // Only topic and QoS are taken from each requested subscription, in the order
                    // the client sent them.
                    subscriptions.add(new Subscription(topic.topicName(), Qos.fromValue(topic.qualityOfService().value())));
                }
                return new Subscribe(subscribe.variableHeader().messageId(), subscriptions.build());
            }
            case UNSUBSCRIBE: {
                final MqttUnsubscribeMessage unsubscribe = (MqttUnsubscribeMessage) msg;
                return new Unsubscribe(unsubscribe.variableHeader().messageId(), unsubscribe.payload().topics());
            }
            case PINGREQ:
                // PINGREQ has no content, so one shared instance serves every connection.
                return PingreqPacket.INSTANCE;
            case DISCONNECT:
                return new DisconnectPacket();
            default:
                // Packets only a server sends (CONNACK, SUBACK, ...) and MQTT 5 AUTH are dropped.
                return null;
        }
    }

    /** The value of an integer property of the packet, or the given one when it has none. */
    private static int property(final @NotNull MqttProperties properties, final @NotNull MqttProperties.MqttPropertyType type,
                                final int absent) {
        // Looks the property up by its numeric MQTT id.
        final MqttProperties.MqttProperty<?> property = properties.getProperty(type.value());
        // The Integer cast holds for the three property types passed here, which netty stores as
        // integer properties.
        return property == null ? absent : (Integer) property.value();
    }

    private static int packetId(final @NotNull MqttMessage msg) {
        // The cast needs a message-id variable header, which PUBACK, PUBREC, PUBREL and PUBCOMP,
        // its only callers, have.
        return ((MqttMessageIdVariableHeader) msg.variableHeader()).messageId();
    }

    @Override
    protected void encode(final @NotNull ChannelHandlerContext ctx, final @NotNull Object packet, final @NotNull List<Object> out) {
        // CONNACK needs the channel and the connection flags, so it is built apart from the static
        // mapping. Retaining the unconverted object is needed because netty's
        // MessageToMessageCodec releases the original after encode, and the object passed on must
        // stay alive for the next handler.
        final MqttMessage message = packet instanceof ConnackPacket ? connAck(ctx, (ConnackPacket) packet) : toMqttMessage(packet);
        // Counted whenever the outbound object is a PublishMessage, whatever it was converted
        // into.
        if (packet instanceof PublishMessage) {
            outgoing.inc();
        }
        // Anything else (e.g. netty's own MQTT messages) goes on to the encoder as it is.
        out.add(message != null ? message : ReferenceCountUtil.retain(packet));
    }

    /**
     * The CONNACK: an MQTT 5 client gets the MQTT 5 reason code, and the client id the node gave it when it sent none.
     */
    private @NotNull MqttConnAckMessage connAck(final @NotNull ChannelHandlerContext ctx, final @NotNull ConnackPacket connack) {
        // Starts empty, so without an assigned id the CONNACK carries no properties.
        final MqttProperties properties = new MqttProperties();
        // All three conditions must hold: an MQTT 3.1.1 client with an empty id, or a refused MQTT
        // 5 connection, gets no assigned id.
        if (mqtt5 && clientIdAssigned && connack.getReturnCode() == ReturnCode.ACCEPTED) {
            properties.add(new MqttProperties.StringProperty(MqttProperties.MqttPropertyType.ASSIGNED_CLIENT_IDENTIFIER.value(),
                    ctx.channel().attr(AttributeKeys.CLIENT_ID).get()));
        }
        // The byte is the MQTT 5 reason code for an MQTT 5 client and the 3.1.1 return code
        // otherwise, and valueOf maps it onto netty's enum.
        return MqttMessageBuilders.connAck()
                .returnCode(MqttConnectReturnCode.valueOf((byte) (mqtt5 ? connack.getReturnCode().getMqtt5Code() : connack.getReturnCode().getCode())))
                .sessionPresent(connack.isSessionPresent())
                .properties(properties)
                .build();
    }

    private static MqttMessage toMqttMessage(final @NotNull Object packet) {
        // Unpooled.wrappedBuffer wraps the PublishMessage's byte array without copying it, so the
        // outbound buffer shares that array.
        if (packet instanceof PublishMessage) {
            final PublishMessage publish = (PublishMessage) packet;
            // For a DUP PUBLISH the built message is rewrapped in a new fixed header with DUP true
            // and the same QoS and retain, reusing the same variable header and payload buffer.
            final MqttPublishMessage message = MqttMessageBuilders.publish()
                    .topicName(publish.getTopic())
                    .qos(MqttQoS.valueOf(publish.getQos().getQosNumber()))
                    .retained(publish.isRetained())
                    .messageId(publish.getPacketId())
                    .payload(Unpooled.wrappedBuffer(publish.getPayload()))
                    .build();
            // MQTT: a PUBLISH sent again carries DUP, which the builder does not set
            return !publish.isDup() ? message : new MqttPublishMessage(new MqttFixedHeader(MqttMessageType.PUBLISH, true,
                    message.fixedHeader().qosLevel(), message.fixedHeader().isRetain(), 0), message.variableHeader(), message.payload());
        }
        if (packet instanceof SubackPacket) {
            final SubackPacket suback = (SubackPacket) packet;
            // The SUBACK payload takes the return codes as given, one for each requested
            // subscription, under the SUBSCRIBE's packet id.
            return new MqttSubAckMessage(fixedHeader(MqttMessageType.SUBACK, MqttQoS.AT_MOST_ONCE),
                    MqttMessageIdVariableHeader.from(suback.getPacketIdentifier()),
                    new MqttSubAckPayload(suback.getReturnCodes()));
        }
        if (packet instanceof UnsubackPacket) {
            return new MqttUnsubAckMessage(fixedHeader(MqttMessageType.UNSUBACK, MqttQoS.AT_MOST_ONCE),
                    MqttMessageIdVariableHeader.from(((UnsubackPacket) packet).getPacketIdentifier()));
        }
        // Every acknowledgement has one shape: a fixed header of its type plus a message-id
        // variable header.
        if (packet instanceof PubAck) {
            return ack(MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE, ((PubAck) packet).getPacketIdentifier());
        }
        if (packet instanceof PubrecPacket) {
            return ack(MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, ((PubrecPacket) packet).getPacketIdentifier());
        }
        if (packet instanceof PubrelPacket) {
            // MQTT: PUBREL carries the fixed header flags 0010.
            return ack(MqttMessageType.PUBREL, MqttQoS.AT_LEAST_ONCE, ((PubrelPacket) packet).getPacketIdentifier());
        }
        if (packet instanceof PubcompPacket) {
            return ack(MqttMessageType.PUBCOMP, MqttQoS.AT_MOST_ONCE, ((PubcompPacket) packet).getPacketIdentifier());
        }
        if (packet instanceof PingrespPacket) {
            return new MqttMessage(fixedHeader(MqttMessageType.PINGRESP, MqttQoS.AT_MOST_ONCE));
        }
        if (packet instanceof DisconnectPacket) {
            // MQTT 5 only: the encoder writes the reason code for an MQTT 5 channel and leaves it out otherwise
            return new MqttMessage(fixedHeader(MqttMessageType.DISCONNECT, MqttQoS.AT_MOST_ONCE), new MqttReasonCodeAndPropertiesVariableHeader(
                    (byte) ((DisconnectPacket) packet).getReasonCode().getCode(), MqttProperties.NO_PROPERTIES));
        }
        // Tells encode to pass the object on unchanged.
        return null;
    }

    /**
     * The QoS argument only sets the fixed header's two QoS bits; for PUBREL, AT_LEAST_ONCE yields
     * 01, giving the flags 0010.
     */
    private static @NotNull MqttMessage ack(final @NotNull MqttMessageType type, final @NotNull MqttQoS qos, final int packetId) {
        return new MqttMessage(fixedHeader(type, qos), MqttMessageIdVariableHeader.from(packetId));
    }

    /**
     * DUP and retain are false and the remaining length is 0, so the QoS bits are the only header
     * flags these messages can carry.
     */
    private static @NotNull MqttFixedHeader fixedHeader(final @NotNull MqttMessageType type, final @NotNull MqttQoS qos) {
        return new MqttFixedHeader(type, false, qos, false, 0);
    }
}
