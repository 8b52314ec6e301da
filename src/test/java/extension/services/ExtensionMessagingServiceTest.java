/*
 * Starts two cluster nodes in one JVM on loopback ports 7920 and 7921 and checks extension
 * messaging between them end to end. Each Node wires a channel, a messaging service and a handler
 * map, so a MessageRequest that reaches a node is passed to that node's messaging service through
 * MessageRequestHandler. The nodes are static, connected once before all tests and shared by them.
 * Tests register callbacks on the second node and broadcast from the first. A test that changes
 * the second node's registry or the first node's version store must put it back, or later tests
 * see the change.
 */
package extension.services;

import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.kind.LocalNodeStateStore;
import app.message.MessageRequestHandler;
import app.message.request.MessageRequest;
import callback.CallbackExecutor;
import channel.Channel2;
import classloader.ExtensionClassLoader;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;
import extensions.ExtensionDescriptor;
import extensions.ExtensionRegistry;
import org.jgroups.blocks.MessageDispatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import parameters.ExtensionMessageOptionsImpl;
import scope.ClientScope;
import shutdown.ShutdownHookRegistry;
import transport.ClusterAddress;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes on loopback: an extension's broadcast reaches the callback registered on the other
 * node, through the peer's MessageRequestHandler, and the callback's reply comes back.
 */
class ExtensionMessagingServiceTest {

    /**
     * Both nodes get this same member list, one entry per port, so each can find the other when it
     * connects.
     */
    private static final String MEMBERS = "127.0.0.1[7920],127.0.0.1[7921]";
    private static Node first;
    private static Node second;

    /**
     * Wiring for one node. The registry, versions and classLoader are fields because the tests
     * reach into them to stop extensions, set versions and register callbacks.
     */
    private static class Node {
        final Channel2 channel;
        final ExtensionMessagingService messaging;
        final ExtensionRegistry registry = new ExtensionRegistry();
        final LocalNodeStateStore versions = new LocalNodeStateStore();
        final ExtensionClassLoader classLoader = new ExtensionClassLoader("test.Extension", Node.class.getClassLoader());

        Node(final String id, final int port) throws Exception {
            // A direct executor runs each handler on the thread that delivered the request, so no
            // extra threads are involved in a reply.
            final HandlerMap handlers = new HandlerMap(MoreExecutors.newDirectExecutorService());
            final ConfigReader config = new ConfigReader(new Properties());
            channel = new Channel2(new NodeIdentity(id), new ClusterConfigProvider(config), () -> handlers,
                    new ClientScope(ImmutableList.of(id)), new ClientScope(ImmutableList.of(id)));
            // The scope lists both node ids on both nodes, so they share the same view of the
            // cluster.
            messaging = new ExtensionMessagingService(channel, versions, new ClientScope(ImmutableList.of("first", "second")),
                    new CallbackExecutor(), new NodeIdentity(id), registry, new ShutdownHookRegistry(), new MetricRegistry(), config);
            // The handler is registered before connect, so a request that arrives as soon as the
            // node joins already has somewhere to go.
            handlers.register(MessageRequest.class, new MessageRequestHandler(messaging));
            // Callbacks are registered under this class loader, and the test later finds this
            // descriptor again by the loader, so the extension must be in the registry before any
            // callback is added.
            registry.add(new ExtensionDescriptor("test.Extension", 1, classLoader, services -> {
            }));
            channel.connect(new ClusterAddress("messaging-test", "127.0.0.1", port, MEMBERS), new MessageDispatcher());
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        first = new Node("first", 7920);
        second = new Node("second", 7921);
        // Polls at most 100 times at 100 ms, about 10 seconds, and stops as soon as the first node
        // sees two nodes.
        for (int i = 0; i < 100 && first.channel.getNodes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, first.channel.getNodes().size(), "the nodes did not find each other");
    }

    @AfterAll
    static void disconnect() {
        second.channel.disconnect();
        first.channel.disconnect();
    }

    /**
     * Broadcasts the payload "ping" with the option map {k=v} from the first node under its
     * extension's loader, then waits at most 10 seconds for each future. A future that fails
     * surfaces from get as ExecutionException, which the version test relies on.
     */
    private static List<ExtensionMessageResponse> broadcast(final String identifier, final BroadcastMode mode) throws Exception {
        final List<CompletableFuture<ExtensionMessageResponse>> futures = first.messaging.broadcast(identifier,
                "ping".getBytes(StandardCharsets.UTF_8), new ExtensionMessageOptionsImpl(mode, Map.of("k", "v")), first.classLoader);
        final ImmutableList.Builder<ExtensionMessageResponse> answers = ImmutableList.builder();
        for (final CompletableFuture<ExtensionMessageResponse> future : futures) {
            answers.add(future.get(10, TimeUnit.SECONDS));
        }
        return answers.build();
    }

    @Test
    void broadcast_reaches_the_other_nodes_callback_and_its_reply_comes_back() throws Exception {
        final AtomicReference<String> received = new AtomicReference<>();
        // Records the payload and the options joined by a space, so "ping" and {k=v} become "ping
        // {k=v}".
        second.messaging.registerCallback("echo", message -> {
            received.set(new String(message.receive(), StandardCharsets.UTF_8) + " " + message.getExtensionMessageOptions().get());
            message.respond("pong".getBytes(StandardCharsets.UTF_8));
        }, second.classLoader);

        final List<ExtensionMessageResponse> others = broadcast("echo", BroadcastMode.OTHERS);
        assertEquals(1, others.size(), "OTHERS leaves out this node");
        assertEquals("second", others.get(0).getNodeId());
        assertTrue(others.get(0).isSuccessful());
        assertEquals("pong", new String(others.get(0).getResponse().orElseThrow(), StandardCharsets.UTF_8));
        assertEquals("ping {k=v}", received.get());

        // ALL also asks this node, which has no callback for the identifier
        final Map<String, Boolean> all = broadcast("echo", BroadcastMode.ALL).stream()
                .collect(Collectors.toMap(ExtensionMessageResponse::getNodeId, ExtensionMessageResponse::isSuccessful));
        // toMap throws on a duplicate key, so this also checks that each node answers exactly
        // once. The first node, with no callback, reports a failure instead of failing the future.
        assertEquals(Map.of("first", false, "second", true), all);

        // once the extension stops, its callback no longer answers
        second.registry.stop(second.registry.getDescriptor(second.classLoader));
        // With the extension stopped, the other node still answers, but with a failure.
        assertFalse(broadcast("echo", BroadcastMode.OTHERS).get(0).isSuccessful());
        // The extension is added again because the other tests share these nodes and register
        // callbacks under second.classLoader.
        second.registry.add(new ExtensionDescriptor("test.Extension", 1, second.classLoader, services -> {
        }));
    }

    @Test
    void a_node_with_a_version_below_the_required_one_gets_nothing() throws Exception {
        second.messaging.registerCallback("versioned", message -> message.respond(null), second.classLoader);
        try {
            // The first node's record of the second node's version is set below the one required,
            // and the future fails with IncompatibleHiveMQVersionException as its cause.
            first.versions.putValue("second", "4.0.0");
            final ExecutionException tooOld = assertThrows(ExecutionException.class, () -> broadcast("versioned", BroadcastMode.OTHERS));
            assertInstanceOf(IncompatibleHiveMQVersionException.class, tooOld.getCause());

            // With 4.2.0 recorded, the same broadcast is delivered and succeeds.
            first.versions.putValue("second", "4.2.0");
            assertTrue(broadcast("versioned", BroadcastMode.OTHERS).get(0).isSuccessful());
        } finally {
            // Removing the entry keeps the forced version from reaching the other tests on the
            // shared nodes.
            first.versions.removeNode("second");
        }
    }

    @Test
    void a_lower_priority_extension_that_stops_leaves_the_identifier_to_the_higher_one() throws Exception {
        final ExtensionClassLoader lowLoader = new ExtensionClassLoader("test.Low", Node.class.getClassLoader());
        // The second argument is 0 here against 1 for the node's own extension, which the test's
        // name calls the lower priority.
        final ExtensionDescriptor low = new ExtensionDescriptor("test.Low", 0, lowLoader, services -> {
        });
        second.registry.add(low);
        second.messaging.registerCallback("kept", message -> message.respond(null), second.classLoader);
        // Two callbacks are now registered for the same identifier, one per extension.
        second.messaging.registerCallback("kept", message -> message.respond(null), lowLoader);

        // Stopping the lower one must leave the identifier answered by the callback of the
        // extension that keeps running.
        second.registry.stop(low);
        assertTrue(broadcast("kept", BroadcastMode.OTHERS).get(0).isSuccessful());
    }
}
