package discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestNodes;
import channel.Channel2;
import com.google.inject.Injector;
import extensions.ExtensionLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

/**
 * Two nodes with extension discovery and no member list find each other through the example extension's discovery
 * callback (init writes the node's address into the shared folder, reloads read the other's); stopping a node calls
 * destroy, which takes its address out again.
 */
class ExtensionDiscoveryTest {

    private static Injector node(final File folder, final int port) throws Exception {
        final Injector node = TestNodes.node(new File(folder, "node" + port), "discovery-test", port, "",
                "cluster.discovery", "extensions", "cluster.discovery.extensions.reload-interval", "1",
                "extensions", "example.extension.ExampleExtension");
        node.getInstance(ExtensionLoader.class).start();
        return node;
    }

    @Test
    void two_nodes_form_one_cluster_from_the_callbacks_and_stopping_calls_destroy(
            // the shutdown hooks run once a JVM: the first node's stores and discovery reloads go on writing here
            @TempDir(cleanup = CleanupMode.NEVER) final File folder) throws Exception {
        final Injector node1 = node(folder, 28101);
        final Injector node2 = node(folder, 28102);
        try {
            for (int i = 0; i < 90 && node1.getInstance(Channel2.class).getNodes().size() < 2; i++) {
                Thread.sleep(1000);
            }
            assertEquals(2, node1.getInstance(Channel2.class).getNodes().size());
            assertEquals(node2.getInstance(Channel2.class).getNodes(), node1.getInstance(Channel2.class).getNodes());
            assertTrue(new File(folder, "discovery/127.0.0.1_28102").exists());
        } finally {
            TestNodes.stop(node2);
        }
        for (int i = 0; i < 50 && new File(folder, "discovery/127.0.0.1_28102").exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(new File(folder, "discovery/127.0.0.1_28102").exists());
        TestNodes.stop(node1);
        TestNodes.disconnect(node2, node1);
    }
}
