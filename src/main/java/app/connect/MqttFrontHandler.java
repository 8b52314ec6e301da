package app.connect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;
import app.ack.PubAck;
import app.allocation.PacketIdAllocator;
import app.allocation.error.AllocationException;
import app.binding.SharedSubscriptionManager;
import app.clientqueue.QueueStore;
import app.consumer.PollingSubscriptionHandler;
import app.publish.credit.PublishCreditService;
import app.ext.ClientConnectedRequest;
import app.ext.ClientSessionSetTtlRequest;
import app.ext.SessionsExistRequest;
import app.model.ClientSessionSubscriptionAddRequest;
import app.model.ClientSessionSubscriptionRemoveRequest;
import app.ext.ClientDisconnectedRequest;
import app.snapshot.RetainedMessageAddRequest;
import app.snapshot.RetainedMessageGetRequest;
import app.snapshot.RetainedMessageRemoveRequest;
import channel.Channel2;
import cluster.dispatch.PublishDistributor;
import cluster.publish.PublishStatusCallback;
import delivery.ClientPublishResult;
import flowcontrol.AsyncMessageFlow;
import items.PublishItem;
import mqtt.Qos;
import options.MutableOption;
import packets.Packet;
import qualifiers.Qualifier;
import scope.ClientScope;
import persistence.MessageQueue;
import publish.PublishFactory;
import registry.ChannelRegistry;
import retained.RetainedMessage;
import subscriber.Subscriber;
import topictree.TopicTreeService;
import tracing.RecordingListener;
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
import topictree.SubscriptionSet;
import unsuback.UnsubackPacket;
import unsubscribe.Unsubscribe;
import util.AttributeKeys;
import util.TopicUtils;

/**
 * The thin front of the MQTT listener: it answers the protocol's acknowledgements and hands each
 * packet to the node's services: client sessions, topic tree, retained store,
 * {@code PublishDistributor} and trace recording. A PUBLISH for a client connected to this node is
 * written to its channel from the {@link ChannelRegistry}, unless it is QoS 1 or 2 for a session
 * that outlives its connection; those and clients on other nodes get it through the
 * {@code PublishDistributor}, into their client queue, which the front of the connection reads
 * when {@link MessageQueue} tells it that messages are available.
 */
public class MqttFrontHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MqttFrontHandler.class);
    /** How many messages of the client queue are read at a time. */
    private static final int QUEUE_POLL_SIZE = 10;

    private final @NotNull ClientScope owners;
    private final @NotNull TopicTreeService topicTree;
    private final @NotNull PublishDistributor publishDistributor;
    private final @NotNull ChannelRegistry channelRegistry;
    private final @NotNull RecordingListener recordingListener;
    private final @NotNull AsyncMessageFlow messageFlow;
    private final @NotNull Channel2 cluster;
    private final @NotNull QueueStore queues;
    private final @NotNull MessageQueue messageQueue;
    private final @NotNull SharedSubscriptionManager sharedSubscriptions;
    /** The number of shards of a shared group's queue. */
    private final int shards;
    /** The packet ids of the PUBLISHes this connection sends to its client. */
    private final @NotNull PacketIdAllocator packetIds = new PacketIdAllocator();
    /** Keeps the cost of the publishes of each topic, from which the credits of the next are estimated. */
    @Inject
    private PublishCreditService publishCredits;
    /** The messages of shared queues sent to the client and not yet acknowledged, by packet id. */
    private final @NotNull Map<Integer, PublishStatusCallback> sharedInflight = new ConcurrentHashMap<>();

    private boolean connected;
    private String clientId;
    private MutableOption traceClient;

    @Inject
    public MqttFrontHandler(@Qualifier final @NotNull ClientScope owners,
                            final @NotNull TopicTreeService topicTree,
                            final @NotNull PublishDistributor publishDistributor,
                            final @NotNull ChannelRegistry channelRegistry,
                            final @NotNull RecordingListener recordingListener,
                            final @NotNull AsyncMessageFlow messageFlow,
                            final @NotNull Channel2 cluster,
                            final @NotNull QueueStore queues,
                            final @NotNull MessageQueue messageQueue,
                            final @NotNull SharedSubscriptionManager sharedSubscriptions,
                            final @NotNull app.config.ConfigReader config) {
        this.owners = owners;
        this.topicTree = topicTree;
        this.publishDistributor = publishDistributor;
        this.channelRegistry = channelRegistry;
        this.recordingListener = recordingListener;
        this.messageFlow = messageFlow;
        this.cluster = cluster;
        this.queues = queues;
        this.messageQueue = messageQueue;
        this.sharedSubscriptions = sharedSubscriptions;
        this.shards = config.getInt(app.config.ConfigDefaults.SHARED_SUBSCRIPTION_SHARDS);
        // the shared queues' delivery on this node (it uses only the node's services)
        messageQueue.setSharedDelivery(this::deliverShared);
    }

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
        if (packet instanceof Packet) {
            recordingListener.onPacket(traceClient, (Packet) packet, RecordingListener.ListenerStage.INBOUND);
        }
        if (packet instanceof PublishMessage) {
            onPublish(ctx, (PublishMessage) packet);
        } else if (packet instanceof Subscribe) {
            onSubscribe(ctx, (Subscribe) packet);
        } else if (packet instanceof Unsubscribe) {
            final Unsubscribe unsubscribe = (Unsubscribe) packet;
            final List<ListenableFuture<Void>> removed = new ArrayList<>();
            for (final String filter : unsubscribe.getTopicFilters()) {
                removed.add(cluster.send(new ClientSessionSubscriptionRemoveRequest(System.currentTimeMillis(), clientId, filter),
                        owners.getOwner(clientId), Object.class).map(ignored -> null));
            }
            Futures.whenAllComplete(removed).run(() -> ctx.writeAndFlush(new UnsubackPacket(unsubscribe.getPacketIdentifier())),
                    MoreExecutors.directExecutor());
        } else if (packet instanceof PubrelPacket) {
            // The QoS 2 message of the client is released from the incoming message flow.
            final int packetId = ((PubrelPacket) packet).getPacketIdentifier();
            messageFlow.removeAsync(clientId, packetId).addListener(
                    () -> ctx.writeAndFlush(new PubcompPacket(packetId)), MoreExecutors.directExecutor());
        } else if (packet instanceof PubrecPacket) {
            // QoS 2 to the client: a PUBREL takes the message's place in its queue (until PUBCOMP) and answers the PUBREC.
            final int packetId = ((PubrecPacket) packet).getPacketIdentifier();
            if (!sharedInflight.containsKey(packetId)) {
                messageQueue.enqueuePacketId(clientId, packetId, null, null, null);
            }
            ctx.writeAndFlush(new PubrelPacket(packetId));
        } else if (packet instanceof PubAck) {
            acknowledged(ctx.channel(), ((PubAck) packet).getPacketIdentifier());
        } else if (packet instanceof PubcompPacket) {
            acknowledged(ctx.channel(), ((PubcompPacket) packet).getPacketIdentifier());
        } else if (packet instanceof PingreqPacket) {
            ctx.writeAndFlush(PingrespPacket.INSTANCE);
        } else if (packet instanceof DisconnectPacket) {
            // The session ends in channelInactive.
            ctx.close();
        }
    }

    @Override
    public void channelInactive(final @NotNull ChannelHandlerContext ctx) throws Exception {
        // A connection taken over by a newer one of the client id (ClientTakeoverRequestHandler) leaves its delivery and session alone.
        if (connected && !Boolean.TRUE.equals(ctx.channel().attr(AttributeKeys.TAKEN_OVER).get())) {
            connected = false;
            messageQueue.setDelivery(clientId, null);
            // the shared queues' messages the client did not acknowledge go back to their queues
            sharedInflight.values().forEach(shared -> shared.handleStatus(ClientPublishResult.NOT_CONNECTED));
            channelRegistry.getChannelEntries().removeIf(entry -> entry.getKey().equals(clientId) && entry.getValue() == ctx.channel());
            // The interval set at CONNECT, or the one a forced disconnect put on the channel.
            final Long expiry = ctx.channel().attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).get();
            cluster.send(new ClientDisconnectedRequest(clientId, cluster.getLocalNodeId(), System.currentTimeMillis(), expiry == null ? 0 : expiry),
                    owners.getOwner(clientId), Void.class);
        }
        super.channelInactive(ctx);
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
        this.clientId = clientId;
        traceClient = new MutableOption(clientId, null, null, null, true, null, null, null);
        ctx.channel().attr(AttributeKeys.CLIENT_ID).set(clientId);
        ctx.channel().attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).set(connect.getSessionExpiryInterval());
        // what the client detail (ClientDataMapper) and the forced disconnect read from the channel
        ctx.channel().attr(AttributeKeys.CLEAN_START).set(connect.isCleanStart());
        ctx.channel().attr(AttributeKeys.RECEIVE_MAXIMUM).set(connect.getReceiveMaximum());
        ctx.channel().attr(AttributeKeys.TOPIC_ALIAS_MAXIMUM).set(connect.getTopicAliasMaximum());
        ctx.channel().attr(AttributeKeys.KEEP_ALIVE).set(connect.getKeepAlive());
        ctx.channel().attr(AttributeKeys.TRANSPORT_TYPE).set(util.TransportType.TCP);
        ctx.channel().attr(AttributeKeys.PROTOCOL_VERSION).set(protocol.ProtocolVersion.values()[connect.getProtocolVersion() - 3]);
        recordingListener.onPacket(traceClient, connect, RecordingListener.ListenerStage.INBOUND);
        final String id = clientId;
        final String owner = owners.getOwner(clientId);
        // CONNACK tells whether a stored session is resumed: the owner is asked before the connect stores this one
        final ListenableFuture<Boolean> present = connect.isCleanStart() ? Futures.immediateFuture(false) : Futures.catching(
                cluster.send(new SessionsExistRequest(Sets.newHashSet(id)), owner, Set.class).map(ids -> ids.contains(id)),
                Exception.class, e -> false, MoreExecutors.directExecutor());
        // The session goes to the node that owns it (ClientSessionStore.clientConnected there), which
        // takes over an older connection of the id before it stores this one; then it takes the client's expiry interval.
        final ListenableFuture<?> stored = Futures.whenAllComplete(present).callAsync(() -> cluster.send(
                new ClientConnectedRequest(connect.isCleanStart(), id, cluster.getLocalNodeId(), System.currentTimeMillis(), null),
                owner, Void.class).map(ignored -> null), MoreExecutors.directExecutor());
        Futures.whenAllComplete(stored).callAsync(() -> cluster.send(new ClientSessionSetTtlRequest(id, connect.getSessionExpiryInterval()),
                owner, Void.class).map(ignored -> null), MoreExecutors.directExecutor())
                .addListener(() -> {
                    channelRegistry.addChannel(id, ctx.channel());
                    ctx.channel().attr(AttributeKeys.PENDING_COUNT).set(new AtomicInteger());
                    ctx.writeAndFlush(Futures.getUnchecked(present) ? ConnectResults.acceptedWithSession : ConnectResults.accepted)
                            .addListener(new ConnectAckListener());
                    // MQTT 3.1.1 4.4: a continued session first gets its unacknowledged PUBLISHes and PUBRELs again
                    final ListenableFuture<?> resent = connect.isCleanStart() ? Futures.immediateFuture(null)
                            : Futures.transform(messageQueue.fetchInflight(id), entries -> resend(ctx.channel(), entries), ctx.executor());
                    resent.addListener(() -> {
                        messageQueue.setDelivery(id, () -> pollQueue(ctx.channel()));
                        pollQueue(ctx.channel());
                    }, ctx.executor());
                }, ctx.executor());
    }

    private void onPublish(final @NotNull ChannelHandlerContext ctx, final @NotNull PublishMessage publish) {
        if (publish.isRetained()) {
            // The retained message of a topic is kept on the node that owns the topic.
            final String owner = owners.getOwner(publish.getTopic());
            if (publish.getPayload() == null || publish.getPayload().length == 0) {
                cluster.send(new RetainedMessageRemoveRequest(publish.getTopic()), owner, Void.class);
            } else {
                cluster.send(new RetainedMessageAddRequest(System.currentTimeMillis(), publish.getTopic(), new RetainedMessage(publish.getPayload(), publish.getQos(),
                        publish.getPayloadId(), publish.getTimestamp(), publish.getUserProperties(), publish.getResponseTopic(),
                        publish.getContentType(), publish.getCorrelationData(), publish.getHeaders())), owner, Void.class);
            }
        }
        switch (publish.getQos()) {
            case AT_LEAST_ONCE:
                deliver(ctx, publish);
                ctx.writeAndFlush(new PubAck(publish.getPacketId()));
                break;
            case EXACTLY_ONCE:
                // A packet id already in the incoming message flow is a resent PUBLISH: not delivered again.
                Futures.addCallback(messageFlow.addAsync(clientId, publish.getPacketId()), new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean added) {
                        if (!Boolean.FALSE.equals(added)) {
                            deliver(ctx, publish);
                        }
                        ctx.writeAndFlush(new PubrecPacket(publish.getPacketId()));
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable t) {
                        log.debug("Incoming message flow of client {} failed", clientId, t);
                        deliver(ctx, publish);
                        ctx.writeAndFlush(new PubrecPacket(publish.getPacketId()));
                    }
                }, MoreExecutors.directExecutor());
                break;
            default:
                deliver(ctx, publish);
                break;
        }
    }

    /**
     * The subscribers of the topic: those connected here get the PUBLISH on their channel (QoS 1
     * and 2 to a session that outlives its connection excepted), the others through the PublishDistributor.
     */
    private void deliver(final @NotNull ChannelHandlerContext ctx, final @NotNull PublishMessage publish) {
        Futures.addCallback(topicTree.getSubscribers(publish.getTopic()), new FutureCallback<SubscriptionSet>() {
            @Override
            public void onSuccess(final SubscriptionSet subscribers) {
                final Map<String, Integer> receivers = new HashMap<>();
                for (final PublishItem item : subscribers.getItems()) {
                    if (!item.isIndividual()) {
                        // a shared group ($share/<group>/<filter> or an extension consumer's): into one of its queue's shards,
                        // picked at random, at the shard's node; the nodes of its members (deliverShared) or the consumer
                        // workers poll it, each message once. The node id keeps the message's unique id apart from those of
                        // the other nodes' messages.
                        queues.enqueue(item.getTopic() + SharedSubscriptionManager.SEPARATOR + ThreadLocalRandom.current().nextInt(shards),
                                true, new PublishFactory.PublishBuilder().from(publish).withPacketId(0)
                                .withClusterId(cluster.getLocalNodeId()).build(), false, false);
                        continue;
                    }
                    for (final String receiver : item.getSubscribers()) {
                        receivers.merge(receiver, (int) item.getQos(), Math::max);
                    }
                }
                final Map<String, routing.PublishItem> remote = new HashMap<>();
                receivers.forEach((receiver, qos) -> {
                    final Channel channel = channelRegistry.getChannel(receiver);
                    // a QoS 1 or 2 message for a session that outlives its connection goes through its queue, as for other nodes,
                    // so that it is sent again after a reconnect
                    final Long expiry = channel == null ? null : channel.attr(AttributeKeys.SESSION_EXPIRY_INTERVAL).get();
                    if (channel != null && (Math.min(qos, publish.getQos().getQosNumber()) == 0 || expiry == null || expiry == 0)) {
                        send(channel, publish, Math.min(qos, publish.getQos().getQosNumber()), false);
                    } else {
                        remote.put(receiver, new routing.PublishItem(receiver, 0, (byte) (int) qos, null, new ArrayList<>(), null));
                    }
                });
                final ListenableFuture<?> handedOn = remote.isEmpty() ? Futures.immediateFuture(null) : publishDistributor.publishToClients(
                        // the publisher's packet id means nothing to the receivers (in their queue it would mark the message in flight)
                        new PublishFactory.PublishBuilder().from(publish).withPacketId(0).build(), remote, ctx.channel().eventLoop());
                // its cost: the time until it was handed to its subscribers, here and on the other nodes
                handedOn.addListener(() -> publishCredits.recordCost(publish, receivers.size()), MoreExecutors.directExecutor());
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                log.debug("Subscriber lookup for topic {} failed", publish.getTopic(), t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void onSubscribe(final @NotNull ChannelHandlerContext ctx, final @NotNull Subscribe subscribe) {
        final List<Integer> granted = new ArrayList<>();
        final List<ListenableFuture<?>> added = new ArrayList<>();
        final List<Subscription> valid = new ArrayList<>();
        for (final Subscription subscription : subscribe.getSubscriptions()) {
            if (!TopicUtils.isValidTopicFilter(subscription.getTopic())) {
                // refused (MQTT 3.1.1: failure 0x80, MQTT 5: topic filter invalid 0x8F); the other filters are granted
                granted.add(ctx.channel().attr(AttributeKeys.PROTOCOL_VERSION).get() == protocol.ProtocolVersion.MQTTv5 ? 0x8F : 0x80);
                continue;
            }
            valid.add(subscription);
            granted.add(subscription.getQos().getQosNumber());
            // kept with the client's session on its owner (client detail, backup), which also adds it to the topic tree
            added.add(cluster.send(new ClientSessionSubscriptionAddRequest(System.currentTimeMillis(), clientId, subscription),
                    owners.getOwner(clientId), Object.class).map(ignored -> null));
        }
        Futures.whenAllComplete(added).run(() -> {
            ctx.writeAndFlush(new SubackPacket(subscribe.getPacketIdentifier(), granted));
            for (final Subscription subscription : valid) {
                sendRetained(ctx.channel(), subscription);
                final Matcher shared = SharedSubscriptionManager.matchSharedFilter(subscription.getTopic());
                if (shared.matches()) {
                    // a new member also takes what its group's queue holds already (queued while no member was connected)
                    sharedSubscriptions.invalidateSubscribers(shared.group(2) + "/" + shared.group(3));
                    for (int shard = 0; shard < shards; shard++) {
                        deliverShared(shared.group(2) + "/" + shared.group(3) + SharedSubscriptionManager.SEPARATOR + shard);
                    }
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The retained messages of the topics that match the subscription's filter: every node names
     * its topics that match a wildcard filter, and each message is read from the owner of its topic.
     */
    private void sendRetained(final @NotNull Channel channel, final @NotNull Subscription subscription) {
        final String filter = subscription.getTopic();
        final List<ListenableFuture<Set<?>>> answers = new ArrayList<>();
        if (filter.contains("+") || filter.contains("#")) {
            for (final String node : owners.getNodeIds()) {
                answers.add(cluster.send(new RetainedMessageGetRequest(System.currentTimeMillis(), filter), node, Set.class)
                        .map(topics -> (Set<?>) topics));
            }
        } else {
            answers.add(Futures.immediateFuture(Set.of(filter)));
        }
        Futures.addCallback(Futures.successfulAsList(answers), new FutureCallback<List<Set<?>>>() {
            @Override
            public void onSuccess(final List<Set<?>> pages) {
                final Set<String> topics = new java.util.HashSet<>();
                for (final Set<?> page : pages) {
                    if (page != null) {
                        page.forEach(topic -> topics.add((String) topic));
                    }
                }
                for (final String topic : topics) {
                    Futures.addCallback(cluster.send(new RetainedMessageGetRequest(System.currentTimeMillis(), topic),
                            owners.getOwner(topic), RetainedMessage.class).map(message -> message), new FutureCallback<RetainedMessage>() {
                        @Override
                        public void onSuccess(final RetainedMessage message) {
                            if (message != null) {
                                final PublishMessage publish = new PublishFactory.PublishBuilder().topic(topic)
                                        .payload(message.getPayload()).qos(message.getQos())
                                        .timestamp(message.getTimestamp()).build();
                                send(channel, publish, Math.min(subscription.getQos().getQosNumber(), message.getQos().getQosNumber()), true);
                            }
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable t) {
                            log.debug("Retained message of topic {} not read", topic, t);
                        }
                    }, MoreExecutors.directExecutor());
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                log.debug("Retained topics for filter {} not read", filter, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The in-flight entries of the client's queue, sent again under their packet ids, which this
     * connection takes: a PUBLISH with DUP set, a PUBREL as PUBREL.
     */
    private Void resend(final @NotNull Channel channel, final @NotNull List<backend.Backend> entries) {
        for (final backend.Backend entry : entries) {
            try {
                packetIds.allocateAt(entry.getPacketId());
            } catch (final AllocationException e) {
                // already taken
            }
            if (entry instanceof PublishMessage) {
                write(channel, new PublishFactory.PublishBuilder().from((PublishMessage) entry).withRetain(false).withDuplicateDelivery(true).build());
            } else {
                channel.writeAndFlush(new PubrelPacket(entry.getPacketId()));
            }
        }
        return null;
    }

    /**
     * The client acknowledged a PUBLISH of this connection (PUBACK) or its PUBREL (PUBCOMP): it
     * leaves the client queue, its packet id is free, and the queue is read on.
     */
    private void acknowledged(final @NotNull Channel channel, final int packetId) {
        final PublishStatusCallback shared = sharedInflight.remove(packetId);
        if (shared != null) {
            // a shared queue's message: it leaves that queue, and its packet id is free
            shared.handleStatus(ClientPublishResult.DELIVERED);
            return;
        }
        messageQueue.removeInflight(clientId, packetId).addListener(() -> {
            packetIds.release(packetId);
            pollQueue(channel);
        }, MoreExecutors.directExecutor());
    }

    /**
     * Reads the next messages of this client's queue, on the node that owns it, and writes them to
     * the channel.
     */
    private void pollQueue(final @NotNull Channel channel) {
        if (!connected || !channel.isActive()) {
            return;
        }
        final ImmutableIntArray.Builder ids = ImmutableIntArray.builder();
        try {
            for (int i = 0; i < QUEUE_POLL_SIZE; i++) {
                ids.add(packetIds.allocate());
            }
        } catch (final AllocationException e) {
            // fewer ids free than a full batch: the batch is smaller
        }
        final ImmutableIntArray allocated = ids.build();
        if (allocated.isEmpty()) {
            return;
        }
        Futures.addCallback(messageQueue.fetch(clientId, allocated, allocated.length()), new FutureCallback<ImmutableList<PublishMessage>>() {
            @Override
            public void onSuccess(final ImmutableList<PublishMessage> publishes) {
                final Set<Integer> used = new java.util.HashSet<>();
                for (final PublishMessage publish : publishes == null ? ImmutableList.<PublishMessage>of() : publishes) {
                    if (publish.getQos() != Qos.AT_MOST_ONCE) {
                        used.add(publish.getPacketId());
                    }
                    // DUP is the sender's own: a first delivery goes without it
                    write(channel, new PublishFactory.PublishBuilder().from(publish).withRetain(false).withDuplicateDelivery(false).build());
                }
                allocated.forEach(id -> {
                    if (!used.contains(id)) {
                        packetIds.release(id);
                    }
                });
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                allocated.forEach(packetIds::release);
                log.debug("Queue of client {} not read", clientId, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The messages of a shared queue's shard (a $share group's) are read by the group's members connected to
     * this node: each message goes to one of them, picked at random, at the QoS granted to it. The
     * nodes of the members are told of the queue's messages by the queue's node.
     */
    private void deliverShared(final @NotNull String sharedName) {
        Futures.addCallback(sharedSubscriptions.getSubscribers(sharedSubscriptions.stripShardSuffix(sharedName)), new FutureCallback<ImmutableSet<Subscriber>>() {
            @Override
            public void onSuccess(final ImmutableSet<Subscriber> members) {
                final List<Subscriber> here = new ArrayList<>();
                final List<Channel> channels = new ArrayList<>();
                for (final Subscriber member : members) {
                    final Channel channel = channelRegistry.getChannel(member.getClientId());
                    if (channel != null && channel.isActive()) {
                        here.add(member);
                        channels.add(channel);
                    }
                }
                if (here.isEmpty()) {
                    return;
                }
                // as many messages as members here, so that the members' other nodes get their part of what waits
                Futures.addCallback(messageQueue.poll(sharedName, here.size()), new FutureCallback<ImmutableList<PublishMessage>>() {
                    @Override
                    public void onSuccess(final ImmutableList<PublishMessage> publishes) {
                        for (final PublishMessage publish : publishes == null ? ImmutableList.<PublishMessage>of() : publishes) {
                            final int member = ThreadLocalRandom.current().nextInt(here.size());
                            final int qos = Math.min(here.get(member).getQos(), publish.getQos().getQosNumber());
                            if (qos == 0 && publish.getQos() != Qos.AT_MOST_ONCE) {
                                // no acknowledgement will take it out of the queue
                                messageQueue.removeShared(sharedName, publish.getUniqueId());
                            }
                            send(channels.get(member), publish, qos, false, sharedName);
                        }
                        if (publishes != null && publishes.size() == here.size()) {
                            // a full batch may have left more behind: the members' nodes read on
                            queues.notifySharedPublishAvailable(sharedName);
                        }
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable t) {
                        log.debug("Shared queue {} not read", sharedName, t);
                    }
                }, MoreExecutors.directExecutor());
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                log.debug("Members of shared queue {} not read", sharedName, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Writes the PUBLISH to a client's channel at the given QoS, with a packet id of that
     * connection's front handler.
     */
    private static void send(final @NotNull Channel channel, final @NotNull PublishMessage publish, final int qos,
                             final boolean retain) {
        send(channel, publish, qos, retain, null);
    }

    /**
     * {@link #send}; a message of the shared queue of the given name (not null) leaves it when the client
     * acknowledges it.
     */
    private static void send(final @NotNull Channel channel, final @NotNull PublishMessage publish, final int qos,
                             final boolean retain, final String sharedName) {
        final MqttFrontHandler front = channel.pipeline().get(MqttFrontHandler.class);
        int packetId = 0;
        if (qos > 0 && front != null) {
            try {
                packetId = front.packetIds.allocate();
            } catch (final AllocationException e) {
                log.debug("No packet id left for client {}, PUBLISH dropped", front.clientId);
                return;
            }
            if (sharedName != null) {
                front.sharedInflight.put(packetId, new PublishStatusCallback(front.messageQueue, true, front.clientId, publish,
                        front.packetIds, packetId, channel, front.clientId, sharedName));
            }
        }
        final PublishMessage out = new PublishFactory.PublishBuilder().from(publish).withQos(Qos.fromNumber(qos))
                .withPacketId(packetId).withRetain(retain).withDuplicateDelivery(false).build();
        if (front != null) {
            front.write(channel, out);
        } else {
            channel.writeAndFlush(out);
        }
    }

    private void write(final @NotNull Channel channel, final @NotNull PublishMessage publish) {
        recordingListener.onPacket(traceClient, publish, RecordingListener.ListenerStage.OUTBOUND);
        channel.writeAndFlush(publish);
    }
}
