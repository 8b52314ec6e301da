/*
 * Starts two full nodes once for the whole class with TestNodes, on fixed loopback ports under one
 * temporary folder. It waits until the first node sees both, and disconnects them after all tests.
 * Which node owns a queue or client follows from its key, so each test asks ownerFirst for the
 * owner and the other node. It then acts on one and polls the other until replication or
 * forwarding shows the change. The nodes and their stores are shared across tests, so each test
 * uses its own keys.
 */
package cluster.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.binding.ClientSessionStore;
import app.binding.SubscriptionStore;
import app.client.ClientQueryApi;
import app.client.ClientState;
import app.clientqueue.ClientQueueService;
import app.ext.ForwardRequest;
import channel.Channel2;
import cluster.dispatch.NodeIdentity;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Injector;
import com.google.inject.Key;
import mqtt.Qos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.MessageQueue;
import publish.PublishFactory;
import publish.PublishMessage;
import qualifiers.Qualifier;
import scope.ClientScope;
import subscription.Subscription;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two nodes from the node's own modules: the queue changes the owner replicates (readout, removal by packet id,
 * clear) are applied on the replica, a shared message the other node did not deliver goes back to the owner's queue,
 * a client's state is asked of the owner of its id with a ClientStateQuery, a node that holds no channel of a client
 * makes the owner mark the client disconnected from it (ForwardRequest), and a clean start ends the stored session
 * also when the node of its old connection is gone.
 */
class ReplicaRequestsClusterTest {

    /**
     * These ports are apart from the 79xx ports used by the other cluster tests, so the two
     * clusters do not share addresses.
     */
    private static final String MEMBERS = "127.0.0.1[19500],127.0.0.1[19501]";

    @TempDir
    static File dataDir;

    private static Injector first;
    private static Injector second;

    @BeforeAll
    static void start() throws Exception {
        first = TestNodes.node(new File(dataDir, "first"), "sessq-replica-test", 19500, MEMBERS);
        second = TestNodes.node(new File(dataDir, "second"), "sessq-replica-test", 19501, MEMBERS);
        // Waits for the first node to count two members before any test runs.
        TestNodes.awaitNodes(first, 2);
    }

    @AfterAll
    static void stop() {
        // The second node is disconnected before the first.
        TestNodes.disconnect(second, first);
    }

    /**
     * The node that owns the key, then the other one.
     */
    private static List<Injector> ownerFirst(final String key) {
        // The owner is computed once, from the first node's qualified ClientScope, and the result
        // is used for both nodes.
        final String owner = first.getInstance(Key.get(ClientScope.class, Qualifier.class)).getOwner(key);
        // Returns [owner, other]. For example, if the key maps to the second node's id, the list
        // is [second, first].
        return owner.equals(first.getInstance(NodeIdentity.class).getNodeId()) ? List.of(first, second) : List.of(second, first);
    }

    private static int count(final Injector node, final String queue) throws Exception {
        // Counts the non-shared queue of that name (shared flag false), waiting up to 10 s for the
        // answer.
        return node.getInstance(ClientQueueService.class).scheduleCount(queue, false).get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(final Injector node, final String queue, final int expected) throws Exception {
        // Polls up to 100 × 50 ms (5 s), then asserts. A slow replica gets time to catch up, but a
        // wrong count still fails with the last value.
        for (int i = 0; i < 100 && count(node, queue) != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, count(node, queue));
    }

    private static void waitForInFlight(final ClientQueueService node, final String sharedQueue, final int expected) throws Exception {
        // The same polling as waitFor, but counting the pending (in-flight) entries of the shared
        // queue, with the shared flag true.
        for (int i = 0; i < 100 && node.scheduleCountPending(sharedQueue, true).get(10, TimeUnit.SECONDS) != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, node.scheduleCountPending(sharedQueue, true).get(10, TimeUnit.SECONDS));
    }

    @Test
    void readout_removal_and_clear_of_the_owner_reach_the_replica() throws Exception {
        final List<Injector> nodes = ownerFirst("queued");
        final ClientQueueService owner = nodes.get(0).getInstance(ClientQueueService.class);
        // Three QoS 1 messages, ids 1 to 3, go into the owner's non-shared queue; each insert is
        // awaited before the next.
        for (long id = 1; id <= 3; id++) {
            owner.scheduleInsert("queued", false, new PublishFactory.PublishBuilder().messageId(id).clientId("sender")
                    .topic("t/" + id).qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build()).get(10, TimeUnit.SECONDS);
        }
        waitFor(nodes.get(1), "queued", 3);

        // the readout gives packet ids 1 and 2 on the replica too, so the removal by packet id 1 finds its entry there
        owner.scheduleFetchEntriesByIds("queued", false, ImmutableIntArray.of(1, 2), 0, null).get(10, TimeUnit.SECONDS);
        // The status for packet id 1 removes the entry that got id 1 in the readout, taking the
        // owner from 3 entries to 2.
        owner.scheduleFetchStatus("queued", 1).get(10, TimeUnit.SECONDS);
        assertEquals(2, count(nodes.get(0), "queued"));
        waitFor(nodes.get(1), "queued", 2);

        // The clear must reach the replica too, taking it from 2 entries to 0.
        owner.scheduleClear("queued", false).get(10, TimeUnit.SECONDS);
        waitFor(nodes.get(1), "queued", 0);
    }

    @Test
    void a_released_in_flight_marker_of_a_shared_queue_is_released_on_the_replica() throws Exception {
        final List<Injector> nodes = ownerFirst("group/shared");
        final ClientQueueService owner = nodes.get(0).getInstance(ClientQueueService.class);
        final ClientQueueService replica = nodes.get(1).getInstance(ClientQueueService.class);
        owner.scheduleInsert("group/shared", true, new PublishFactory.PublishBuilder().messageId(1).clientId("sender")
                .topic("t/1").qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build()).get(10, TimeUnit.SECONDS);
        // Reading the shared message out for "taker" marks it in flight; the replica must then
        // show one pending entry.
        owner.scheduleFetchEntriesByIds("group/shared", true, ImmutableIntArray.of(1), 0, "taker").get(10, TimeUnit.SECONDS);
        waitForInFlight(replica, "group/shared", 1);

        // Clearing owner "taker" releases its marker, and the replica's pending count must fall
        // back to 0.
        owner.scheduleClearOwner("group/shared", "taker").get(10, TimeUnit.SECONDS);
        waitForInFlight(replica, "group/shared", 0);
    }

    @Test
    void a_shared_message_the_other_node_did_not_deliver_goes_back_to_the_owners_queue() throws Exception {
        final List<Injector> nodes = ownerFirst("group/reset");
        final ClientQueueService owner = nodes.get(0).getInstance(ClientQueueService.class);
        // The other node's MessageQueue is used directly, so the poll and the reset run on the
        // node that does not own the queue.
        final MessageQueue other = nodes.get(1).getInstance(MessageQueue.class);
        owner.scheduleInsert("group/reset", true, new PublishFactory.PublishBuilder().messageId(1).clientId("sender")
                .topic("t/1").qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build()).get(10, TimeUnit.SECONDS);
        // Polling one message on the non-owner takes the shared message, and the owner must then
        // show it in flight.
        final PublishMessage taken = other.poll("group/reset", 1).get(10, TimeUnit.SECONDS).get(0);
        waitForInFlight(owner, "group/reset", 1);

        // Resetting by the message's unique id gives it back, so the owner's pending count must
        // drop to 0.
        other.resetSharedInflight("group/reset", taken.getUniqueId()).get(10, TimeUnit.SECONDS);
        waitForInFlight(owner, "group/reset", 0);
    }

    @Test
    void client_state_is_answered_by_the_owner_and_a_forward_disconnects_there() throws Exception {
        final List<Injector> nodes = ownerFirst("queried");
        final ClientSessionStore sessions = nodes.get(0).getInstance(ClientSessionStore.class);
        final String other = nodes.get(1).getInstance(NodeIdentity.class).getNodeId();
        // The session is stored on the owner as connected through the other node.
        sessions.clientConnected("queried", true, other, System.currentTimeMillis(), null).get(10, TimeUnit.SECONDS);

        // The query is made on the other node, whose answer must come from the owner. An id never
        // stored comes back as not found.
        final ClientState state = nodes.get(1).getInstance(ClientQueryApi.class).getClientDataAsync("queried").get(10, TimeUnit.SECONDS);
        assertTrue(state.isConnected());
        assertFalse(nodes.get(1).getInstance(ClientQueryApi.class).getClientDataAsync("unknown").get(10, TimeUnit.SECONDS).isFound());

        final String owner = nodes.get(0).getInstance(NodeIdentity.class).getNodeId();
        // A ForwardRequest is sent straight to the owner, naming the other node; the identity map
        // only passes the answer through before the wait.
        nodes.get(1).getInstance(Channel2.class).send(new ForwardRequest("queried", other, true, Long.MAX_VALUE), owner, Void.class)
                .map(answer -> answer).get(10, TimeUnit.SECONDS);
        // After the forward, the owner no longer has the client connected.
        assertFalse(sessions.isClientConnected("queried").get(10, TimeUnit.SECONDS));
    }

    @Test
    void a_clean_start_ends_the_old_session_when_its_node_is_gone() throws Exception {
        final Injector owner = ownerFirst("renewed").get(0);
        final ClientSessionStore sessions = owner.getInstance(ClientSessionStore.class);
        final SubscriptionStore subscriptions = owner.getInstance(SubscriptionStore.class);
        // The session is stored as not clean, on a node id that is not in the cluster, and given
        // one subscription.
        sessions.clientConnected("renewed", false, "gone-node", System.currentTimeMillis(), null).get(10, TimeUnit.SECONDS);
        subscriptions.subscribe("renewed", new Subscription("old/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);

        final String node = owner.getInstance(NodeIdentity.class).getNodeId();
        // Reconnecting with the clean flag true on the owner must drop the old session's
        // subscriptions, even though "gone-node" cannot be reached.
        sessions.clientConnected("renewed", true, node, System.currentTimeMillis(), null).get(10, TimeUnit.SECONDS);
        assertTrue(subscriptions.getSubscriptions("renewed").get(10, TimeUnit.SECONDS).isEmpty());
    }
}
