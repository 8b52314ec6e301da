/*
 * Reads a properties file given as the only argument and builds the node's Guice injector from it.
 * It then starts the node's services and blocks the main thread, so the process keeps running.
 */
package app;

import annotations.NotNull;
import app.config.ConfigReader;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shutdown.ShutdownHookRegistry;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Starts one broker node: {@code Main <settings file>}. The node runs until the JVM is stopped;
 * the shutdown hooks then run.
 */
public final class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        // Any other argument count prints the usage and exits with status 2 before anything is
        // built.
        if (args.length != 1) {
            System.err.println("Usage: Main <settings file>");
            System.exit(2);
        }
        final Path settingsFile = Paths.get(args[0]);
        final Injector injector = start(readSettings(settingsFile));
        log.info("Node started with settings file {}", settingsFile);
        // Nothing counts this latch down, so the main thread waits here until the JVM is stopped.
        new CountDownLatch(1).await();
    }

    /**
     * Builds the node from its settings and registers the JVM shutdown hook.
     */
    static @NotNull Injector start(final @NotNull ConfigReader config) {
        final Injector injector = Guice.createInjector(new NodeModule(config));
        final ShutdownHookRegistry hooks = injector.getInstance(ShutdownHookRegistry.class);
        // The hook is registered before any service starts, so it is in place even if one of the
        // start calls below throws.
        Runtime.getRuntime().addShutdownHook(new Thread(hooks::runHooks, "shutdown-hooks"));
        // Services start one after the other in this order, the extension loader last.
        injector.getInstance(app.row.StoreLifecycle.class).start();
        injector.getInstance(cluster.dispatch.ClusterDispatcherStarter.class).start();
        injector.getInstance(tasks.TaskMonitor.class).start();
        injector.getInstance(app.connect.MqttListener.class).start();
        injector.getInstance(controlcenter.ui.ControlCenterServer.class).start();
        injector.getInstance(extensions.ExtensionLoader.class).start();
        return injector;
    }

    static @NotNull ConfigReader readSettings(final @NotNull Path file) throws IOException {
        final Properties properties = new Properties();
        // Reading through a UTF-8 reader rather than an InputStream makes Properties.load take
        // non-ASCII characters as UTF-8 instead of ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return new ConfigReader(properties);
    }
}
