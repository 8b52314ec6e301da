package app.dispatch;

import app.config.ConfigReader;
import app.kind.ClusterState;
import app.response.AsyncRequest;
import app.tag.ClusterStateRequest;
import buckets.BucketCoordinator;
import channel.Channel2;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;
import exceptions.ClusterException;
import messaging.MessageStatus;
import org.jgroups.blocks.MessageDispatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import provider.ProviderRegistry;
import request.Request;
import scope.ClientScope;
import transport.ClusterAddress;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Two nodes on loopback whose incoming requests go through a RequestDispatcher: a request reaches
 * the handler registered for its exact class; a request with no handler, or whose handler throws,
 * is answered FAILED.
 */
class RequestDispatcherTest {

    private static final String MEMBERS = "127.0.0.1[7930],127.0.0.1[7931]";
    private static final ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> SECOND_HANDLERS = new ConcurrentHashMap<>();
    private static Channel2 first;
    private static Channel2 second;

    /**
     * The registry with the given map in place of the node's handlers.
     */
    private static class Registry extends ProviderRegistry {
        private final ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> handlers;

        Registry(final ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> handlers) {
            super(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
            this.handlers = handlers;
        }

        @Override
        public ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> getProviders() {
            return handlers;
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        first = node("first", 7930, new ConcurrentHashMap<>());
        second = node("second", 7931, SECOND_HANDLERS);
        for (int i = 0; i < 100 && first.getNodes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, first.getNodes().size(), "the nodes did not find each other");
    }

    private static Channel2 node(final String id, final int port,
                                 final ConcurrentHashMap<Class<? extends Request>, RequestHandler<?>> handlers) throws Exception {
        final ConfigReader settings = new ConfigReader(new Properties());
        final RequestDispatcher dispatcher = new RequestDispatcher(new Registry(handlers),
                new BucketCoordinator(settings), MoreExecutors.newDirectExecutorService());
        final Channel2 channel = new Channel2(new NodeIdentity(id), new ClusterConfigProvider(settings), () -> dispatcher,
                new ClientScope(ImmutableList.of(id)), new ClientScope(ImmutableList.of(id)));
        channel.connect(new ClusterAddress("dispatch-test", "127.0.0.1", port, MEMBERS), new MessageDispatcher());
        return channel;
    }

    @AfterAll
    static void disconnect() {
        second.disconnect();
        first.disconnect();
    }

    private static ClusterState ask(final ClusterState state) throws Exception {
        return first.send(new ClusterStateRequest(state), "second", ClusterState.class)
                .execute(new AsyncRequest<ClusterState, ClusterStateRequest>() {
                })
                .get(10, TimeUnit.SECONDS);
    }

    @Test
    void request_reaches_the_handler_of_its_class() throws Exception {
        final AtomicReference<String> sender = new AtomicReference<>();
        SECOND_HANDLERS.put(ClusterStateRequest.class, (RequestHandler<ClusterStateRequest>) (request, response, from) -> {
            sender.set(from);
            response.sendResult(request.getClusterState());
        });
        try {
            assertEquals(ClusterState.MERGING, ask(ClusterState.MERGING));
            assertEquals("first", sender.get());
        } finally {
            SECOND_HANDLERS.clear();
        }
    }

    @Test
    void unregistered_and_throwing_requests_are_answered_failed() throws Exception {
        final ExecutionException unregistered = assertThrows(ExecutionException.class, () -> ask(ClusterState.RUNNING));
        assertInstanceOf(ClusterException.class, unregistered.getCause());
        assertEquals(MessageStatus.FAILED, ((ClusterException) unregistered.getCause()).getStatus());

        SECOND_HANDLERS.put(ClusterStateRequest.class, (RequestHandler<ClusterStateRequest>) (request, response, from) -> {
            throw new IllegalStateException("handler fails");
        });
        try {
            final ExecutionException thrown = assertThrows(ExecutionException.class, () -> ask(ClusterState.RUNNING));
            assertInstanceOf(ClusterException.class, thrown.getCause());
            assertEquals(MessageStatus.FAILED, ((ClusterException) thrown.getCause()).getStatus());
        } finally {
            SECOND_HANDLERS.clear();
        }
    }
}
