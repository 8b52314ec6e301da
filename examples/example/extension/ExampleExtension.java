/*
 * Exercises four extension services, each set up in start() inside its own try block so that a
 * failing one only logs a warning and the rest still start. Discovery keeps one empty file per
 * node, named host_port, in a folder beside the data folder. knownNodes writes this node's file
 * and turns every file name back into an address for init and reload, and destroy deletes the own
 * file. A daemon timer broadcasts pings that the callback on other nodes answers.
 */
package example.extension;

import annotations.NotNull;

import app.consumer.ConsumerOptionsBuilderImpl;
import app.consumer.ConsumerRegistry;
import app.consumer.ConsumerServiceImpl;

import config.ConfigParams;

import callback.CallbackExecutor;

import com.hivemq.extension.sdk.api.services.cluster.ClusterDiscoveryCallback;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.session.SessionAttributeStore;

import extension.services.ExtensionMessaging;

import extensions.ExtensionMain;
import extensions.ExtensionServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import parameters.ExtensionMessageOptionsImpl;

/**
 * The example extension (named in conf/node1.properties and conf/node2.properties): it registers a
 * discovery callback that writes this node's address into a folder the nodes share ("discovery"
 * beside the data folder, e.g. data/discovery) and reports every address found there, answers the
 * "example-ping" messages of other nodes and broadcasts one every 30 seconds, consumes the messages
 * published to "example/#", and writes and reads a session attribute. It logs what comes back.
 */
public class ExampleExtension implements ExtensionMain {

    private static final Logger log = LoggerFactory.getLogger(ExampleExtension.class);
    /**
     * Used both to register the answering callback and to broadcast, so nodes running this
     * extension answer each other.
     */
    private static final String PING = "example-ping";

    /**
     * A daemon thread does not keep the JVM alive; stop() shuts it down.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "example-extension");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void start(final @NotNull ExtensionServices services) {
        try {
            // Makes the path absolute, then takes its sibling: /opt/node1/data gives
            // /opt/node1/discovery. Nodes only see each other if their data folders share a
            // parent.
            final Path folder = services.get(ConfigParams.class).getDataFolder().toPath().toAbsolutePath().resolveSibling("discovery");
            services.get(ClusterService.class).addDiscoveryCallback(new ClusterDiscoveryCallback() {
                @Override
                public void init(final @NotNull ClusterDiscoveryInput input, final @NotNull ClusterDiscoveryOutput output) {
                    final List<ClusterNodeAddress> nodes = knownNodes(folder, input.getOwnAddress());
                    log.info("Discovery init on node {} at {}: {}", input.getOwnClusterId(), input.getOwnAddress(), nodes);
                    output.provideCurrentNodes(nodes);
                }

                @Override
                public void reload(final @NotNull ClusterDiscoveryInput input, final @NotNull ClusterDiscoveryOutput output) {
                    // Repeats the write and the listing, so files other nodes added or removed
                    // since the last call show up, and a removed own file is written again.
                    final List<ClusterNodeAddress> nodes = knownNodes(folder, input.getOwnAddress());
                    log.info("Discovery reload on node {}: {}", input.getOwnClusterId(), nodes);
                    output.provideCurrentNodes(nodes);
                }

                @Override
                public void destroy(final @NotNull ClusterDiscoveryInput input) {
                    log.info("Discovery destroy on node {}", input.getOwnClusterId());
                    // Uses the same host_port name knownNodes writes, so other nodes drop this
                    // address at their next reload. A missing file is not an error, since
                    // File.delete just returns false.
                    folder.resolve(input.getOwnAddress().getHost() + "_" + input.getOwnAddress().getPort()).toFile().delete();
                }
            });
        } catch (final RuntimeException e) {
            log.warn("Cluster discovery is not available: {}", e.toString());
        }

        try {
            final ExtensionMessaging messaging = services.get(ExtensionMessaging.class);
            // Answers each ping with this node's id; the callback is registered with the
            // extension's class loader.
            messaging.registerCallback(PING, message -> {
                log.info("Received '{}'", new String(message.receive(), StandardCharsets.UTF_8));
                message.respond(("pong from " + messaging.getNodeId()).getBytes(StandardCharsets.UTF_8));
            }, services.getClassLoader());
            // The first run is after 10 seconds, then each run starts 30 seconds after the
            // previous one ends. OTHERS leaves this node out, and each returned future is one
            // node's answer. An exception thrown by broadcast itself stops all later runs, as with
            // any fixed-delay task.
            timer.scheduleWithFixedDelay(() -> messaging.broadcast(PING,
                    ("ping from " + messaging.getNodeId()).getBytes(StandardCharsets.UTF_8),
                    new ExtensionMessageOptionsImpl(BroadcastMode.OTHERS, Map.of()), services.getClassLoader())
                    .forEach(answer -> answer.whenComplete((response, error) -> {
                        // Without an error, an answer is logged even when it is not successful,
                        // with empty text if it has no payload.
                        if (error != null) {
                            log.info("Broadcast failed: {}", error.toString());
                        } else {
                            log.info("Answer of node {}: successful {}, '{}'", response.getNodeId(), response.isSuccessful(),
                                    response.getResponse().map(bytes -> new String(bytes, StandardCharsets.UTF_8)).orElse(""));
                        }
                    })), 10, 30, TimeUnit.SECONDS);
        } catch (final RuntimeException e) {
            log.warn("Extension messaging is not available: {}", e.toString());
        }

        try {
            final ConsumerService consumers = new ConsumerServiceImpl(services.get(CallbackExecutor.class),
                    services.get(ConsumerRegistry.class), services.getClassLoader());
            // example/# matches example itself and every topic below it. The supplier builds the
            // consumer that logs each message.
            consumers.registerConsumer("example-consumer", new ConsumerOptionsBuilderImpl().topicFilters("example/#").build(),
                    () -> (input, output) -> log.info("Consumed a message on {}: '{}'", input.getPublish().getTopic(),
                            input.getPublish().getPayload().map(payload -> StandardCharsets.UTF_8.decode(payload).toString()).orElse("")))
                    .whenComplete((ignored, error) -> log.info("Consumer registered{}", error == null ? "" : ": failed, " + error));
        } catch (final RuntimeException e) {
            log.warn("Consumers are not available: {}", e.toString());
        }

        try {
            final SessionAttributeStore attributes = services.get(SessionAttributeStore.class);
            // thenCompose reads only after the write completes. A failed write skips the read and
            // its error is logged.
            attributes.put("example-client", "example", ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)))
                    .thenCompose(ignored -> attributes.get("example-client", "example"))
                    .whenComplete((value, error) -> log.info("Session attribute 'example' of example-client: {}",
                            error != null ? "failed, " + error
                                    : value.map(bytes -> StandardCharsets.UTF_8.decode(bytes).toString()).orElse("none")));
        } catch (final RuntimeException e) {
            log.warn("The session attribute store is not available: {}", e.toString());
        }
    }

    /**
     * Writes this node's address into the folder (a file named host_port) and reads all addresses there.
     */
    private static List<ClusterNodeAddress> knownNodes(final Path folder, final ClusterNodeAddress own) {
        try {
            Files.createDirectories(folder);
            // Writing zero bytes creates the file or empties it; only its name carries data.
            Files.write(folder.resolve(own.getHost() + "_" + own.getPort()), new byte[0]);
            try (Stream<Path> files = Files.list(folder)) {
                return files.map(file -> file.getFileName().toString()).map(name -> new ClusterNodeAddress(
                        name.substring(0, name.lastIndexOf('_')), Integer.parseInt(name.substring(name.lastIndexOf('_') + 1))))
                        .collect(Collectors.toList());
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void stop() {
        // Cancels pending pings and interrupts a running one; the discovery file is deleted only
        // in destroy.
        timer.shutdownNow();
        log.info("Example extension stopped");
    }
}
