/*
 * Boots a node from NodeModule with a temporary data folder and the nested Extension named in the
 * extensions setting, then starts the extension loader. The test then checks that the extension's
 * provider is in the client lifecycle listener registry, keyed by the extension's class name.
 */
package lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.NodeModule;
import app.TestNodes;
import app.client.lifecycle.ClientLifecycleListenerRegistry;
import app.config.ConfigReader;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;
import extensions.ExtensionLoader;
import extensions.ExtensionMain;
import extensions.ExtensionServices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Set;

/**
 * An extension of one's own fetches the client lifecycle listener registry by its interface and registers a provider.
 */
class LifecycleRegistryExtensionTest {

    /**
     * A static nested class, so it can be created from its class name without an instance of the
     * test.
     */
    public static class Extension implements ExtensionMain {
        @Override
        public void start(final ExtensionServices services) {
            // The registry is fetched by its interface type. The provider is an empty anonymous
            // class because only its registration is checked.
            services.get(ClientLifecycleListenerRegistry.class).register(new ClientLifecycleEventListenerProvider() {
            });
        }

        @Override
        public void stop() {
        }
    }

    @Test
    void an_extension_registers_a_lifecycle_provider(@TempDir final File folder) {
        final Injector node = Guice.createInjector(new NodeModule(new ConfigReader(TestNodes.settings(
                "data.folder", folder.getPath(), "extensions", Extension.class.getName()))));
        node.getInstance(ExtensionLoader.class).start();
        // The provider map must hold exactly one key, the extension's class name.
        assertEquals(Set.of(Extension.class.getName()), node.getInstance(ClientLifecycleListenerRegistry.class).getProviders().keySet());
    }
}
