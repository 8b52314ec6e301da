package channel;

import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.kind.ClusterState;
import app.response.AsyncRequest;
import app.tag.ClusterStateNotification;
import app.tag.ClusterStateRequest;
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
import scope.ClientScope;
import transport.ClusterAddress;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes on loopback: a request sent through one channel is read, handled and answered by the
 * other.
 */
class Channel2Test {

    /**
     * Both nodes get the same seed list, each one's own port included.
     */
    private static final String MEMBERS = "127.0.0.1[7910],127.0.0.1[7911]";
    private static Channel2 first;
    private static Channel2 second;
    /**
     * Kept so the tests can register handlers on the second node after it has connected.
     */
    private static HandlerMap secondHandlers;

    @BeforeAll
    static void connect() throws Exception {
        first = node("first", 7910, new HandlerMap(MoreExecutors.newDirectExecutorService()));
        secondHandlers = new HandlerMap(MoreExecutors.newDirectExecutorService());
        second = node("second", 7911, secondHandlers);
        // Polls up to 100 times at 100 ms, about ten seconds, until the first node sees two
        // members.
        for (int i = 0; i < 100 && first.getNodes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, first.getNodes().size(), "the nodes did not find each other");
    }

    private static Channel2 node(final String id, final int port, final HandlerMap handlers) throws Exception {
        final ClusterConfigProvider config = new ClusterConfigProvider(new ConfigReader(new Properties()));
        // The supplier always returns the same handler map. Both ClientScope arguments hold only
        // the node's own id.
        final Channel2 channel = new Channel2(new NodeIdentity(id), config, () -> handlers,
                new ClientScope(ImmutableList.of(id)), new ClientScope(ImmutableList.of(id)));
        channel.connect(new ClusterAddress("channel-test", "127.0.0.1", port, MEMBERS), new MessageDispatcher());
        return channel;
    }

    @AfterAll
    static void disconnect() {
        second.disconnect();
        first.disconnect();
    }

    @Test
    void request_is_answered_by_the_peer() throws Exception {
        final AtomicReference<String> sender = new AtomicReference<>();
        // The handler records which node sent the request and answers with the state the request
        // carried. The test then expects MERGING back and "first" as the sender.
        secondHandlers.register(ClusterStateRequest.class, (request, response, from) -> {
            sender.set(from);
            response.sendResult(request.getClusterState());
        });

        final ClusterState answer = first.send(new ClusterStateRequest(ClusterState.MERGING), "second", ClusterState.class)
                .execute(new AsyncRequest<ClusterState, ClusterStateRequest>() {
                })
                .get(10, TimeUnit.SECONDS);

        assertEquals(ClusterState.MERGING, answer);
        assertEquals("first", sender.get());
    }

    @Test
    void status_other_than_ok_reaches_its_hook() throws Exception {
        secondHandlers.register(ClusterStateRequest.class,
                (request, response, from) -> response.sendStatus(MessageStatus.NOT_RESPONSIBLE));
        final AtomicReference<Boolean> notResponsible = new AtomicReference<>(false);

        // The override records that the hook ran, then calls super. The future still fails, with a
        // ClusterException whose status is NOT_RESPONSIBLE.
        final ExecutionException failure = assertThrows(ExecutionException.class, () ->
                first.send(new ClusterStateRequest(ClusterState.RUNNING), "second", ClusterState.class)
                        .execute(new AsyncRequest<ClusterState, ClusterStateRequest>() {
                            @Override
                            public void onNotResponsible() {
                                notResponsible.set(true);
                                super.onNotResponsible();
                            }
                        })
                        .get(10, TimeUnit.SECONDS));

        assertTrue(notResponsible.get());
        assertEquals(MessageStatus.NOT_RESPONSIBLE, ((ClusterException) failure.getCause()).getStatus());
    }

    @Test
    void request_without_handler_fails_and_unknown_node_is_not_found() {
        // Nothing is registered on the second node for ClusterStateNotification, so the request
        // comes back with status FAILED.
        final ExecutionException noHandler = assertThrows(ExecutionException.class, () ->
                first.sendAsync(new ClusterStateNotification("cluster", ClusterState.RUNNING), "second", Void.class).get(10, TimeUnit.SECONDS));
        assertEquals(MessageStatus.FAILED, ((ClusterException) noHandler.getCause()).getStatus());

        // "third" is not a member of the cluster, so the send fails with NodeNotFoundException
        // instead of a status.
        final ExecutionException unknown = assertThrows(ExecutionException.class, () ->
                first.sendAsync(new ClusterStateRequest(ClusterState.RUNNING), "third", Void.class).get(10, TimeUnit.SECONDS));
        assertInstanceOf(app.errors.NodeNotFoundException.class, unknown.getCause());
    }

    @Test
    void a_node_that_left_can_join_again() throws Exception {
        second.disconnect();
        // Reuses the same cluster name, port and seed list. The loop below waits until both nodes
        // see each other again, because either side may notice the other later.
        second.connect(new ClusterAddress("channel-test", "127.0.0.1", 7911, MEMBERS), new MessageDispatcher());
        for (int i = 0; i < 100 && (first.getNodes().size() < 2 || second.getNodes().size() < 2); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, second.getNodes().size(), "the node did not join again");
        assertEquals(2, first.getNodes().size());
    }
}
