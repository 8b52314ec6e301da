/*
 * Starts real nodes through NodeModule and TestNodes, one injector per port, each with its own
 * data folder under the JUnit temporary directory. Each node's view of the cluster states is read
 * from its ClusterStateNotifier. The tests poll because the first node learns of the second node's
 * state by message. After each test, every injector that was started is disconnected.
 */
package cluster.dispatch;

import app.NodeModule;
import app.TestNodes;
import app.config.ConfigReader;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import channel.Channel2;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Two nodes on loopback built as the node's start builds them: each connects, checks its licence,
 * joins and runs.
 */
class ClusterDispatcherStarterTest {

    /**
     * Holds every injector started, in start order, so stop can disconnect them all even when an
     * assertion fails midway.
     */
    private final List<Injector> nodes = new ArrayList<>();

    @TempDir
    File dataDir;

    private Injector start(final int port, final String members) throws Exception {
        // The cluster name comes from the member list's hash, so the two tests, with their
        // different port pairs, get distinct cluster names. The data folder is named by port, so
        // each node has its own storage.
        final Injector injector = Guice.createInjector(new NodeModule(new ConfigReader(
                TestNodes.settings(new File(dataDir, String.valueOf(port)), "state-test-" + members.hashCode(), port, members))));
        nodes.add(injector);
        return TestNodes.start(injector);
    }

    private static String id(final Injector node) {
        return node.getInstance(Channel2.class).getLocalNodeId();
    }

    private static ImmutableMap<String, ClusterState> states(final Injector node) {
        return node.getInstance(ClusterStateNotifier.class).getStates();
    }

    @AfterEach
    void stop() {
        TestNodes.disconnect(nodes.toArray(new Injector[0]));
    }

    @Test
    void second_node_joins_and_both_run() throws Exception {
        final String members = "127.0.0.1[7920],127.0.0.1[7921]";
        final Injector first = start(7920, members);
        final Injector second = start(7921, members);

        final ImmutableMap<String, ClusterState> running =
                ImmutableMap.of(id(first), ClusterState.RUNNING, id(second), ClusterState.RUNNING);
        // The second node is checked without waiting: by the time start returns, it is expected to
        // see both nodes as RUNNING.
        assertEquals(running, states(second));
        // The first node hears of the second only by message, so it gets up to 50 polls of 100 ms
        // (about 5 s) before the final assertion.
        for (int i = 0; i < 50 && !running.equals(states(first)); i++) {
            Thread.sleep(100);
        }
        assertEquals(running, states(first));
    }

    @Test
    void state_of_a_leaving_node_is_removed() throws Exception {
        final String members = "127.0.0.1[7922],127.0.0.1[7923]";
        final Injector first = start(7922, members);
        final Injector second = start(7923, members);
        final String leaving = id(second);

        // Only the second node's channel is disconnected here; its injector stays in nodes, so
        // stop still passes it to TestNodes.disconnect.
        second.getInstance(Channel2.class).disconnect();
        // Waits up to 100 × 100 ms (10 s) for the first node to drop the leaving node's entry.
        for (int i = 0; i < 100 && states(first).containsKey(leaving); i++) {
            Thread.sleep(100);
        }
        assertNull(states(first).get(leaving));
        // The remaining map must hold exactly the first node, still RUNNING, so removing the
        // leaving node leaves the first node's own state as it was.
        assertEquals(ImmutableMap.of(id(first), ClusterState.RUNNING), states(first));
    }
}
