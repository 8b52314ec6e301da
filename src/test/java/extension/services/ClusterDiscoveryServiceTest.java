/*
 * Adds a recording discovery callback to a ClusterDiscoveryService and follows its life. init
 * supplies PEER, reloads at a one-second interval supply OTHER_PEER, and removing the callback
 * ends with destroy and no discovered nodes. The service takes its timeouts from one settings
 * object and learns from the ClusterConfigProvider passed in whether extension discovery is on.
 * Without it, a callback is never initialised.
 */
package extension.services;

import app.config.ConfigReader;
import app.config.ConfigurationProvider;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.hivemq.extension.sdk.api.services.cluster.ClusterDiscoveryCallback;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;
import extensions.ExtensionRegistry;
import org.junit.jupiter.api.Test;
import shutdown.ShutdownHookRegistry;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Discovery callbacks added through the ClusterService: init, reload and destroy are called, and
 * the nodes they report are what discovery returns.
 */
class ClusterDiscoveryServiceTest {

    private static final ClusterNodeAddress PEER = new ClusterNodeAddress("127.0.0.1", 7801);
    private static final ClusterNodeAddress OTHER_PEER = new ClusterNodeAddress("127.0.0.1", 7802);

    /**
     * Timeout settings are fixed here; the tests vary only the cluster settings.
     */
    private static ClusterDiscoveryService service(final ClusterConfigProvider clusterConfig) {
        final Properties settings = new Properties();
        settings.setProperty("cluster.discovery.extensions.callback-added-timeout", "1");
        settings.setProperty("cluster.discovery.extensions.init-timeout", "5");
        final ConfigurationProvider configuration = new ConfigurationProvider(clusterConfig, new ConfigReader(settings));
        return new ClusterDiscoveryService(configuration, new NodeIdentity("node-a"), new ShutdownHookRegistry(),
                new ExtensionRegistry(), Executors.newSingleThreadScheduledExecutor(), null);
    }

    /**
     * Records each call; init reports PEER with a one-second reload interval, reloads report
     * OTHER_PEER.
     */
    private static class RecordingCallback implements ClusterDiscoveryCallback {
        /**
         * Thread-safe queue, since the callback runs on the service's executor while the test
         * polls.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        /**
         * Volatile because init writes it on another thread and the test reads it.
         */
        volatile ClusterDiscoveryInput input;

        @Override
        public void init(final ClusterDiscoveryInput input, final ClusterDiscoveryOutput output) {
            this.input = input;
            calls.add("init");
            output.provideCurrentNodes(List.of(PEER));
            // Asks for a reload every second, so one follows within the test's five-second poll.
            output.setReloadInterval(1);
        }

        @Override
        public void reload(final ClusterDiscoveryInput input, final ClusterDiscoveryOutput output) {
            calls.add("reload");
            output.provideCurrentNodes(List.of(OTHER_PEER));
        }

        @Override
        public void destroy(final ClusterDiscoveryInput input) {
            calls.add("destroy");
        }
    }

    @Test
    void callback_nodes_are_reported_and_init_reload_destroy_are_called() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("cluster.bind.port", "7800");
        settings.setProperty("cluster.discovery", "extensions");
        // Bind port 7800 becomes the own address handed to the callback; discovery set to
        // extensions turns the callbacks on.
        final ClusterDiscoveryService service = service(new ClusterConfigProvider(new ConfigReader(settings)));
        final RecordingCallback callback = new RecordingCallback();

        service.addDiscoveryCallback(callback);

        // Right after adding, the discovered nodes already equal init's list, so init has finished
        // before addDiscoveryCallback returns.
        assertEquals(List.of(PEER), service.getDiscoveredNodes());
        assertEquals("init", callback.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("node-a", callback.input.getOwnClusterId());
        assertEquals(new ClusterNodeAddress("127.0.0.1", 7800), callback.input.getOwnAddress());

        assertEquals("reload", callback.calls.poll(5, TimeUnit.SECONDS));
        // the reload's output is applied after the callback returns
        for (int i = 0; i < 50 && !service.getDiscoveredNodes().equals(List.of(OTHER_PEER)); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(OTHER_PEER), service.getDiscoveredNodes());

        service.removeDiscoveryCallback(callback);
        String call;
        // Reloads queued before the removal are skipped; the first other call must be destroy.
        do {
            call = callback.calls.poll(5, TimeUnit.SECONDS);
        } while ("reload".equals(call));
        assertEquals("destroy", call);
        assertTrue(service.getDiscoveredNodes().isEmpty());
    }

    @Test
    void callbacks_are_ignored_without_extension_discovery() throws Exception {
        final ClusterDiscoveryService service = service(new ClusterConfigProvider(new ConfigReader(new Properties())));
        final RecordingCallback callback = new RecordingCallback();

        service.addDiscoveryCallback(callback);

        // Half a second without any call shows init was never made.
        assertNull(callback.calls.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(service.getDiscoveredNodes().isEmpty());
    }
}
