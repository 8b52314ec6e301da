package channel;

import app.dispatch.MessageHandler;
import app.errors.NodeNotFoundException;
import app.errors.NotConnectedException;
import app.errors.RequestTimeoutException;
import app.response.ClassToken;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import discovery.ExtensionDiscovery;
import discovery.ExtensionPing;
import exceptions.ClusterException;
import extension.services.ClusterDiscoveryService;
import messaging.MessageStatus;
import messaging.RequestResponse;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.Response;
import org.jgroups.conf.ConfiguratorFactory;
import org.jgroups.conf.ProtocolConfiguration;
import org.jgroups.conf.ProtocolStackConfigurator;
import org.jgroups.protocols.TCPPING;
import org.jgroups.util.Buffer;
import org.jgroups.util.NameCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import request.Request;
import request.RequestFuture;
import rpc.RequestProvider;
import scope.ClientScope;
import transport.ClusterAddress;
import transport.ClusterTransport;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * This node's cluster channel: a JGroups channel (TCP with TCPPING, stack {@value #STACK}; under
 * extension discovery an {@link ExtensionPing} in place of TCPPING) and a
 * {@link MessageDispatcher} on it. Outgoing requests are written with Kryo and sent to one node
 * or to all of them; every answer completes a future. Incoming requests are read with Kryo and
 * handed to the {@link MessageHandler} with a {@link RequestResponse} to answer through. A node
 * that leaves the view is taken off both ownership rings; a node that joins is put on the ring of
 * reachable nodes ({@link DirectPool}), while the ring of running nodes ({@link Qualifier}) follows
 * the node states.
 */
@LazySingleton
public class Channel2 implements ClusterTransport {

    private static final Logger log = LoggerFactory.getLogger(Channel2.class);

    static final String STACK = "cluster-tcp.xml";

    /**
     * The timeout of a request whose answer is waited for as long as the node takes.
     */
    public static final long NO_TIMEOUT = 0;

    private final NodeIdentity identity;
    private final long requestTimeout;
    private final Provider<MessageHandler> messageHandler;
    private final ClientScope runningNodes;
    private final ClientScope reachableNodes;
    private final boolean extensionDiscovery;
    @Inject
    private Provider<ClusterDiscoveryService> discovery;
    private final ListeningScheduledExecutorService scheduler = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("cluster-timeouts-%d").setDaemon(true).build()));

    private volatile JChannel channel;
    private volatile MessageDispatcher dispatcher;
    private volatile Set<Address> members = new HashSet<>();

    @Inject
    public Channel2(final NodeIdentity identity,
                    final ClusterConfigProvider configProvider,
                    final Provider<MessageHandler> messageHandler,
                    @Qualifier final ClientScope runningNodes,
                    @DirectPool final ClientScope reachableNodes) {
        this.identity = identity;
        this.requestTimeout = configProvider.getClusterConfig().getRequestTimeout();
        this.messageHandler = messageHandler;
        this.runningNodes = runningNodes;
        this.reachableNodes = reachableNodes;
        this.extensionDiscovery = configProvider.getDiscoveryConfig() instanceof ExtensionDiscovery;
    }

    /**
     * Joins the cluster named in the address, with the dispatcher answering incoming requests.
     * Does nothing if this node is connected already.
     */
    public synchronized void connect(final ClusterAddress address, final MessageDispatcher dispatcher) throws Exception {
        if (channel != null) {
            return;
        }
        final JChannel jChannel = new JChannel(stack(address));
        jChannel.setName(identity.getNodeId());
        if (extensionDiscovery) {
            final TCPPING ping = jChannel.getProtocolStack().findProtocol(TCPPING.class);
            jChannel.getProtocolStack().replaceProtocol(ping,
                    new ExtensionPing(() -> discovery.get().getDiscoveredNodes()).setPortRange(ping.getPortRange()));
        }
        dispatcher.setChannel(jChannel);
        dispatcher.setRequestHandler(new IncomingRequests());
        dispatcher.setMembershipListener(new ViewListener());
        dispatcher.asyncDispatching(true);
        dispatcher.start();
        this.channel = jChannel;
        this.dispatcher = dispatcher;
        try {
            jChannel.connect(address.getClusterName());
        } catch (final Exception e) {
            dispatcher.stop();
            jChannel.close();
            this.channel = null;
            throw e;
        }
        log.info("Node {} joined cluster {} on {}:{}, view {}", identity.getNodeId(), address.getClusterName(),
                address.getBindAddress(), address.getBindPort(), jChannel.getView());
    }

    /**
     * Leaves the cluster.
     */
    public synchronized void disconnect() {
        final JChannel jChannel = channel;
        if (jChannel == null) {
            return;
        }
        dispatcher.stop();
        jChannel.close();
        channel = null;
        log.info("Node {} left the cluster", identity.getNodeId());
    }

    private static ProtocolStackConfigurator stack(final ClusterAddress address) throws Exception {
        final ProtocolStackConfigurator configurator = ConfiguratorFactory.getStackConfigurator(STACK);
        for (final ProtocolConfiguration protocol : configurator.getProtocolStack()) {
            if (protocol.getProtocolName().equals("TCP")) {
                protocol.getProperties().put("bind_addr", address.getBindAddress());
                protocol.getProperties().put("bind_port", String.valueOf(address.getBindPort()));
            } else if (protocol.getProtocolName().equals("TCPPING")) {
                protocol.getProperties().put("initial_hosts", address.getInitialMembers());
            }
        }
        return configurator;
    }

    @Override
    public <S, Q extends Request> RequestFuture<S, Q> send(final Q request, final String node, final Class<S> type) {
        return new RequestFuture<>(sendAsync(request, node, type), node, this, request, requestTimeout, scheduler, scheduler);
    }

    /**
     * Like {@link #send(Request, String, Class)}; the answer's future completes on the executor.
     */
    public <S, Q extends Request> RequestFuture<S, Q> send(final Q request, final String node, final Class<S> type, final Executor executor) {
        return send(request, node, type, requestTimeout, executor);
    }

    /**
     * Like {@link #send(Request, String, Class, Executor)}, with its own timeout in milliseconds.
     */
    public <S, Q extends Request> RequestFuture<S, Q> send(final Q request, final String node, final Class<S> type,
                                                           final long timeout, final Executor executor) {
        final SettableFuture<S> onExecutor = SettableFuture.create();
        final ListenableFuture<S> answer = sendAsync(request, node, type, timeout);
        answer.addListener(() -> onExecutor.setFuture(answer), executor);
        return new RequestFuture<>(onExecutor, node, this, request, timeout, scheduler, scheduler);
    }

    public <S, Q extends Request> RequestFuture<S, Q> sendRequest(final Q request, final String node, final Class<S> type) {
        return send(request, node, type);
    }

    public <S, Q extends Request> RequestFuture<S, Q> sendToNode(final Q request, final String node, final Class<S> type) {
        return send(request, node, type);
    }

    /**
     * Sends the request to every other node (and to this one if includeLocal); the future
     * completes when all have answered, and fails if one fails.
     */
    @Override
    public <S> ListenableFuture<Void> broadcast(final Request request, final Class<S> type, final ClassToken<S> token, final boolean includeLocal) {
        return Futures.transform(broadcastCollecting(request, type, token, includeLocal), answers -> null, MoreExecutors.directExecutor());
    }

    /**
     * Like {@link #broadcast}, with the answers of all nodes in the order of the view.
     */
    @Override
    public <S> ListenableFuture<List<S>> broadcastCollecting(final Request request, final Class<S> type, final ClassToken<S> token, final boolean includeLocal) {
        final List<ListenableFuture<S>> answers = new ArrayList<>();
        for (final String node : targets(includeLocal)) {
            answers.add(sendAsync(request, node, type));
        }
        return Futures.allAsList(answers);
    }

    /**
     * Like {@link #broadcastCollecting(Request, Class, ClassToken, boolean)}; each node's answer
     * goes through a listener of its own from the provider, and the list holds what the
     * listeners' futures give.
     */
    public <S, Q extends Request> ListenableFuture<List<S>> broadcastCollecting(final Q request, final Class<S> type,
                                                                               final RequestProvider<S, ? super Q> listeners,
                                                                               final boolean includeLocal) {
        return broadcastCollecting(request, type, listeners, includeLocal, requestTimeout);
    }

    /**
     * Like {@link #broadcastCollecting(Request, Class, RequestProvider, boolean)}, each answer
     * waited for up to timeout milliseconds; {@link #NO_TIMEOUT} waits until the node answers or
     * leaves the cluster.
     */
    public <S, Q extends Request> ListenableFuture<List<S>> broadcastCollecting(final Q request, final Class<S> type,
                                                                               final RequestProvider<S, ? super Q> listeners,
                                                                               final boolean includeLocal, final long timeout) {
        final List<ListenableFuture<S>> answers = new ArrayList<>();
        for (final String node : targets(includeLocal)) {
            answers.add(send(request, node, type, timeout, MoreExecutors.directExecutor()).execute(listeners.get()));
        }
        return Futures.allAsList(answers);
    }

    /**
     * Sends the request like {@link #broadcast}; each answer is handed to the consumer with the
     * id of the node that gave it, on the executor. The future completes when all have answered.
     */
    public <S> ListenableFuture<Void> query(final Request request, final Class<S> type, final ClassToken<S> token,
                                            final boolean includeLocal, final BiConsumer<String, S> perAnswer,
                                            final Executor executor) {
        final List<ListenableFuture<Void>> handled = new ArrayList<>();
        for (final String node : targets(includeLocal)) {
            handled.add(Futures.transform(sendAsync(request, node, type), answer -> {
                perAnswer.accept(node, answer);
                return null;
            }, executor));
        }
        return Futures.transform(Futures.allAsList(handled), all -> null, MoreExecutors.directExecutor());
    }

    private List<String> targets(final boolean includeLocal) {
        final List<String> nodes = new ArrayList<>();
        for (final String node : getNodes()) {
            if (includeLocal || !node.equals(identity.getNodeId())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The running nodes that hold the key: its owner first, then up to replicaCount replicas.
     */
    public List<String> getNodesForSegment(final String key, final int replicaCount) {
        final List<String> nodes = new ArrayList<>();
        final String owner = runningNodes.getOwner(key);
        if (owner != null) {
            nodes.add(owner);
            nodes.addAll(runningNodes.getReplicas(key, replicaCount));
        }
        return nodes;
    }

    /**
     * The current time on this node, in milliseconds, for the clocks of replicated data.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * Writes the request, sends it and reads the answer. Fails with {@link NotConnectedException}
     * before the channel is connected, {@link NodeNotFoundException} for a node that is not in the
     * view, {@link ClusterException} for an answer other than OK and
     * {@link RequestTimeoutException} when no answer comes in time.
     */
    <S> ListenableFuture<S> sendAsync(final Request request, final String node, final Class<S> type) {
        return sendAsync(request, node, type, requestTimeout);
    }

    @SuppressWarnings("unchecked")
    <S> ListenableFuture<S> sendAsync(final Request request, final String node, final Class<S> type, final long timeout) {
        final JChannel jChannel = channel;
        if (jChannel == null || !jChannel.isConnected()) {
            return Futures.immediateFailedFuture(new NotConnectedException("Not connected to the cluster"));
        }
        final Address target = getAddress(node);
        if (target == null) {
            return Futures.immediateFailedFuture(new NodeNotFoundException("Node " + node + " is not in the cluster"));
        }
        final SettableFuture<S> result = SettableFuture.create();
        try {
            final CompletableFuture<byte[]> reply = dispatcher.sendMessageWithFuture(target,
                    new Buffer(KryoCodec.encode(request)), RequestOptions.SYNC().setTimeout(timeout));
            final ScheduledFuture<?> timer = timeout == NO_TIMEOUT ? null : scheduler.schedule(() -> {
                if (result.setException(new RequestTimeoutException(request.getRequestName() + " to node " + node + " timed out"))) {
                    reply.cancel(false);
                }
            }, timeout, TimeUnit.MILLISECONDS);
            reply.whenComplete((bytes, error) -> {
                if (timer != null) {
                    timer.cancel(false);
                }
                if (error != null) {
                    result.setException(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
                    return;
                }
                try {
                    final KryoCodec.Reply answer = KryoCodec.decodeReply(bytes);
                    if (answer.status == MessageStatus.OK) {
                        result.set((S) answer.result);
                    } else {
                        result.setException(new ClusterException(answer.status, request.getRequestName() + " to node " + node));
                    }
                } catch (final Throwable t) {
                    result.setException(t);
                }
            });
        } catch (final Exception e) {
            result.setException(e);
        }
        return result;
    }

    @Override
    public String getNodeId() {
        return identity.getNodeId();
    }

    public String getLocalNodeId() {
        return identity.getNodeId();
    }

    /**
     * The node that holds the cluster's session: the coordinator of the view; null while this node
     * is not connected to the cluster.
     */
    public String getSessionId() {
        final JChannel jChannel = channel;
        if (jChannel == null || !jChannel.isConnected()) {
            return null;
        }
        return getCoordinator();
    }

    @Override
    public JChannel getChannel() {
        return channel;
    }

    public JChannel getJChannel() {
        return channel;
    }

    public boolean isClosed() {
        final JChannel jChannel = channel;
        return jChannel == null || jChannel.isClosed();
    }

    /**
     * True if the node is in the current view.
     */
    public boolean isConnected(final String node) {
        return getAddress(node) != null;
    }

    public long getTimeout() {
        return requestTimeout;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public long getRpcTimeout() {
        return requestTimeout;
    }

    /**
     * The ids of the nodes in the current view, coordinator first.
     */
    @Override
    public List<String> getNodes() {
        final JChannel jChannel = channel;
        if (jChannel == null || jChannel.getView() == null) {
            return ImmutableList.of(identity.getNodeId());
        }
        final List<String> nodes = new ArrayList<>();
        for (final Address member : jChannel.getView().getMembers()) {
            nodes.add(nodeId(member));
        }
        return nodes;
    }

    public String getCoordinator() {
        return getNodes().get(0);
    }

    /**
     * The JGroups address of the node, or null if it is not in the view.
     */
    public Address getAddress(final String node) {
        final JChannel jChannel = channel;
        if (jChannel == null || jChannel.getView() == null) {
            return null;
        }
        for (final Address member : jChannel.getView().getMembers()) {
            if (nodeId(member).equals(node)) {
                return member;
            }
        }
        return null;
    }

    static String nodeId(final Address address) {
        final String name = NameCache.get(address);
        return name != null ? name : address.toString();
    }

    /**
     * Reads each incoming request and hands it on; it is answered FAILED if it cannot be read or
     * its handling throws.
     */
    private class IncomingRequests implements RequestHandler {

        @Override
        public Object handle(final Message msg) {
            throw new UnsupportedOperationException("Requests are answered asynchronously");
        }

        @Override
        public void handle(final Message msg, final Response response) {
            final RequestResponse answer = new RequestResponse(response);
            final String sender = nodeId(msg.getSrc());
            try {
                final Object request = KryoCodec.decode(msg.getRawBuffer(), msg.getOffset(), msg.getLength());
                messageHandler.get().dispatch((Request) request, answer, sender);
            } catch (final Throwable t) {
                log.error("Could not handle a cluster request from node {}", sender, t);
                answer.sendStatus(MessageStatus.FAILED);
            }
        }
    }

    private class ViewListener extends ReceiverAdapter {

        @Override
        public void viewAccepted(final View view) {
            final Set<Address> current = new HashSet<>(view.getMembers());
            for (final Address left : members) {
                if (!current.contains(left)) {
                    runningNodes.close(nodeId(left));
                    reachableNodes.close(nodeId(left));
                }
            }
            for (final Address joined : current) {
                reachableNodes.open(nodeId(joined));
            }
            members = current;
            log.info("Cluster view of node {}: {}", identity.getNodeId(), view);
        }
    }
}
