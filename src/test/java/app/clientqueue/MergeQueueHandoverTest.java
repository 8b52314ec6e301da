/*
 * Builds a two-node cluster, splits it by closing each node's client scope to the other, queues
 * one message on each side for a client that the first node owns, then injects a hand-made merge
 * view on the second node. The test waits for the second node's cluster state to leave RUNNING and
 * then come back, and expects the owner's queue to hold both messages afterwards.
 */
package app.clientqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestNodes;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.NodeTransition;
import channel.Channel2;
import cluster.dispatch.NodeIdentity;
import com.google.inject.Injector;
import com.google.inject.Key;
import mqtt.Qos;
import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.jgroups.ViewId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishFactory;
import qualifiers.Qualifier;
import scope.ClientScope;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A message queued on the merging node during the split, for a client that the other node owns once they are merged
 * again, reaches the other node's queue in the merge, beside one the other node queued alone meanwhile.
 */
class MergeQueueHandoverTest {

    private static final String MEMBERS = "127.0.0.1[28301],127.0.0.1[28302]";

    @Test
    void a_message_queued_during_the_split_reaches_the_owner_in_the_merge(@TempDir final File dataDir) throws Exception {
        final Injector first = TestNodes.node(new File(dataDir, "first"), "queue-merge", 28301, MEMBERS);
        final Injector second = TestNodes.node(new File(dataDir, "second"), "queue-merge", 28302, MEMBERS);
        try {
            // Both nodes must see each other before ownership is looked up, or the owner search
            // could use a one-node ring.
            TestNodes.awaitNodes(first, 2);
            final String local = second.getInstance(NodeIdentity.class).getNodeId();
            final String other = first.getInstance(NodeIdentity.class).getNodeId();
            final ClientScope scope = second.getInstance(Key.get(ClientScope.class, Qualifier.class));
            String clientId = "client";
            // Tries client, client-0, client-1 and so on until the second node's scope says the
            // first node owns the id.
            for (int i = 0; !other.equals(scope.getOwner(clientId)); i++) {
                clientId = "client-" + i;
            }

            // during the split the second node queues the message alone
            scope.close(other);
            second.getInstance(ClientQueueService.class).scheduleInsert(clientId, false, new PublishFactory.PublishBuilder()
                    .messageId(1).clientId("sender").topic("t/during").qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build())
                    .get(10, TimeUnit.SECONDS);
            assertEquals(0, first.getInstance(ClientQueueService.class).scheduleCount(clientId, false).get(10, TimeUnit.SECONDS));
            final ClientScope firstScope = first.getInstance(Key.get(ClientScope.class, Qualifier.class));
            // The first node likewise stops seeing the second, so its own message t/first stays in
            // its queue alone.
            firstScope.close(local);
            first.getInstance(ClientQueueService.class).scheduleInsert(clientId, false, new PublishFactory.PublishBuilder()
                    .messageId(2).clientId("sender").topic("t/first").qos(Qos.AT_LEAST_ONCE).payload(new byte[]{2}).build())
                    .get(10, TimeUnit.SECONDS);
            // Both scopes are reopened before the merge view arrives, so ownership is back to the
            // first node when the merge runs.
            firstScope.open(local);
            scope.open(other);

            final View current = second.getInstance(Channel2.class).getJChannel().getView();
            final Address firstAddress = second.getInstance(Channel2.class).getAddress(other);
            final Address secondAddress = second.getInstance(Channel2.class).getAddress(local);
            // The merge view's id is one past the current view's, with two one-member subgroups
            // standing for the split halves.
            second.getInstance(NodeTransition.class).viewAccepted(new MergeView(new ViewId(firstAddress, current.getViewId().getId() + 1),
                    current.getMembers(), List.of(new View(firstAddress, 100, List.of(firstAddress)), new View(secondAddress, 100, List.of(secondAddress)))));
            final ClusterStateNotifier states = second.getInstance(ClusterStateNotifier.class);
            // First waits up to 2 seconds for the state to leave RUNNING, so the second loop does
            // not pass before the merge has begun; the second loop then waits up to 10 seconds for
            // it to return.
            for (int i = 0; i < 200 && states.getState(local) == ClusterState.RUNNING; i++) {
                Thread.sleep(10);
            }
            for (int i = 0; i < 200 && states.getState(local) != ClusterState.RUNNING; i++) {
                Thread.sleep(50);
            }
            assertEquals(ClusterState.RUNNING, states.getState(local));
            int count = 0;
            // The handed-over message can arrive after RUNNING, so the count is polled up to 100
            // times at 50 ms until it reaches 2.
            for (int i = 0; i < 100 && count < 2; i++) {
                Thread.sleep(50);
                count = first.getInstance(ClientQueueService.class).scheduleCount(clientId, false).get(10, TimeUnit.SECONDS);
            }
            assertEquals(2, count);
        } finally {
            TestNodes.disconnect(second, first);
        }
    }
}
