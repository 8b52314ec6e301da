package cluster.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import app.binding.ClientSessionStore;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.NodeTransition;
import channel.Channel2;
import clientsession.AttributeValue;
import cluster.dispatch.NodeIdentity;
import com.google.inject.Injector;
import com.google.inject.Key;
import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.jgroups.ViewId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qualifiers.Qualifier;
import scope.ClientScope;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Two nodes from the node's own modules; the second one sees a merge view in which it was on the smaller side, so it
 * merges, and the session clean-up of the merge runs over its buckets before the node runs again: a client it owns that is recorded as connected
 * to the first node, which holds no session of it, is marked disconnected.
 */
class MergeSessionCleanupTest {

    private static final String MEMBERS = "127.0.0.1[19600],127.0.0.1[19601]";

    @TempDir
    static File dataDir;

    private static Injector first;
    private static Injector second;

    @BeforeAll
    static void start() throws Exception {
        first = TestNodes.node(new File(dataDir, "first"), "merge-cluster", 19600, MEMBERS);
        second = TestNodes.node(new File(dataDir, "second"), "merge-cluster", 19601, MEMBERS);
        TestNodes.awaitNodes(first, 2);
    }

    @AfterAll
    static void stop() {
        TestNodes.disconnect(second, first);
    }

    @Test
    void a_merge_disconnects_a_client_the_recorded_node_does_not_hold() throws Exception {
        final String local = second.getInstance(NodeIdentity.class).getNodeId();
        final String other = first.getInstance(NodeIdentity.class).getNodeId();
        final ClientScope scope = second.getInstance(Key.get(ClientScope.class, Qualifier.class));
        String clientId = "client";
        for (int i = 0; !local.equals(scope.getOwner(clientId)); i++) {
            clientId = "client-" + i;
        }
        final ClientSessionStore sessions = second.getInstance(ClientSessionStore.class);
        // stored on the owner only, as connected to the first node
        sessions.replicateSession(clientId, new AttributeValue(true, other, 0), System.currentTimeMillis(), null).get(10, TimeUnit.SECONDS);
        assertTrue(sessions.isClientConnected(clientId).get(10, TimeUnit.SECONDS));

        final View current = second.getInstance(Channel2.class).getJChannel().getView();
        final Address firstAddress = second.getInstance(Channel2.class).getAddress(other);
        final Address secondAddress = second.getInstance(Channel2.class).getAddress(local);
        second.getInstance(NodeTransition.class).viewAccepted(new MergeView(new ViewId(firstAddress, current.getViewId().getId() + 1),
                current.getMembers(), List.of(new View(firstAddress, 100, List.of(firstAddress)), new View(secondAddress, 100, List.of(secondAddress)))));

        for (int i = 0; i < 200 && sessions.isClientConnected(clientId).get(10, TimeUnit.SECONDS); i++) {
            Thread.sleep(50);
        }
        assertFalse(sessions.isClientConnected(clientId).get(10, TimeUnit.SECONDS));
        // the clean-up completes, so the merge does too
        final ClusterStateNotifier states = second.getInstance(ClusterStateNotifier.class);
        for (int i = 0; i < 200 && states.getState(local) != ClusterState.RUNNING; i++) {
            Thread.sleep(50);
        }
        assertEquals(ClusterState.RUNNING, states.getState(local));
    }
}
