/*
 * Starts one node from the node module, with its message queue binding replaced by a queue whose
 * next poll can be made to fail. It then starts the MQTT listener, registers a consumer for
 * "orders/#" and publishes "pizza" to "orders/1" through an MQTT 3.1.1 client. The consumer writes
 * "topic payload" into a blocking queue, which the tests read with a timeout. The failure flag is
 * static, so the test thread can set it before the node builds the queue. Each test starts its own
 * node, and the after-each method stops the client loop and then the node.
 */
package app.consumer;

import app.NodeModule;
import app.TestNodes;
import app.clientqueue.QueueStore;
import app.config.ConfigReader;
import app.connect.MqttListener;
import callback.CallbackExecutor;
import channel.Channel2;
import classloader.ExtensionClassLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.util.Modules;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.mqtt.MqttVersion;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.MessageQueue;
import publish.PublishMessage;
import qualifiers.Qualifier;
import scope.ClientScope;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A lone node, started as the start wires it: a consumer registered through the ConsumerService is
 * subscribed in the topic tree as "consumer#orders"; a PUBLISH on the MQTT listener is queued in the
 * group's queue, polled, handed to the consumer and removed from the queue.
 */
class ConsumerServiceTest {

    /**
     * Queue id that the acknowledgement check counts on: the subscription name from the class
     * comment followed by the "orders/#" filter registered below.
     */
    private static final String QUEUE = "consumer#orders/orders/#";

    /**
     * The node's queues; the next poll fails while the flag is set.
     */
    @Singleton
    static class FailingQueue extends MessageQueue {
        /**
         * Volatile because the test thread sets it while the node's threads read and clear it;
         * static because Guice creates the instance and the test holds no reference to it.
         */
        static volatile boolean failNextPoll;

        @Inject
        FailingQueue(final QueueStore queueStore, final Channel2 channel, @Qualifier final ClientScope scope) {
            // Takes the same dependencies as the superclass, with the ClientScope bound under
            // @Qualifier.
            super(queueStore, channel, scope);
        }

        @Override
        public ListenableFuture<ImmutableList<PublishMessage>> poll(final String queueId, final int limit) {
            // The flag is cleared before the failure is returned, so only one poll fails and the
            // next one reaches the real queue.
            if (failNextPoll) {
                failNextPoll = false;
                // Failing through the returned future, not by throwing, makes the caller meet the
                // error on the path it uses for asynchronous results.
                return Futures.immediateFailedFuture(new IllegalStateException("queue store not reachable"));
            }
            return super.poll(queueId, limit);
        }
    }

    @TempDir
    File dataDir;

    private Injector injector;
    private InetSocketAddress address;
    /**
     * A single-threaded loop is enough for the one test client; it is shut down after each test.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    /**
     * The consumer adds on the node's thread and the test polls with a timeout, so a missing
     * delivery shows up as null instead of a hang.
     */
    private final BlockingQueue<String> consumed = new LinkedBlockingQueue<>();

    @AfterEach
    void stopNode() {
        group.shutdownGracefully();
        TestNodes.stop(injector);
    }

    @Test
    void registered_consumer_receives_a_publish_of_the_mqtt_listener() throws Exception {
        startNodeAndRegisterConsumer();
        publish();

        assertEquals("orders/1 pizza", consumed.poll(10, TimeUnit.SECONDS));
        // acknowledged: the message has left the group's queue
        final QueueStore queues = injector.getInstance(QueueStore.class);
        // Removal follows the consumer's return asynchronously, so this waits up to 100 checks 100
        // ms apart (about 10 s) for the count to reach zero.
        for (int i = 0; i < 100 && queues.scheduleCount(QUEUE, true).get(5, TimeUnit.SECONDS) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queues.scheduleCount(QUEUE, true).get(5, TimeUnit.SECONDS));
    }

    @Test
    void polling_goes_on_after_a_failed_poll() throws Exception {
        // the poll that the registration starts fails; the cycle ends, and the PUBLISH starts a new one
        FailingQueue.failNextPoll = true;
        // The flag must be set before the start, because registering the consumer starts the first
        // poll.
        startNodeAndRegisterConsumer();
        publish();

        assertEquals("orders/1 pizza", consumed.poll(10, TimeUnit.SECONDS));
    }

    private void publish() throws Exception {
        // Clean-session client with retain set to false; the address is the one the listener
        // returned on start.
        new TestNodes.MqttClient(group, address, "publisher", MqttVersion.MQTT_3_1_1, true).publish("orders/1", "pizza", false);
    }

    private void startNodeAndRegisterConsumer() throws Exception {
        // The node's own settings: cluster port 19202, a member list naming only itself, and the
        // MQTT listener on 19201; Modules.override swaps MessageQueue for FailingQueue and keeps
        // every other binding.
        injector = TestNodes.start(Guice.createInjector(Modules.override(new NodeModule(new ConfigReader(
                TestNodes.settings(dataDir, "broker-cluster", 19202, "127.0.0.1[19202]", "mqtt.listener.port", "19201"))))
                .with(binder -> binder.bind(MessageQueue.class).to(FailingQueue.class))));
        // start returns the bound address, which publish() later connects to.
        address = injector.getInstance(MqttListener.class).start();

        // Built by hand from the node's callback executor and registry. The consumer maps topic
        // "orders/1" with payload "pizza" to "orders/1 pizza"; orElseThrow makes a PUBLISH without
        // a payload fail inside the consumer. Waiting on the registration future ensures the
        // subscription exists before the PUBLISH is sent.
        new ConsumerServiceImpl(injector.getInstance(CallbackExecutor.class), injector.getInstance(ConsumerRegistry.class),
                new ExtensionClassLoader("test.Extension", getClass().getClassLoader()))
                .registerConsumer("orders", new ConsumerOptionsBuilderImpl().topicFilters("orders/#").build(),
                        () -> (input, output) -> consumed.add(input.getPublish().getTopic() + " "
                                + StandardCharsets.UTF_8.decode(input.getPublish().getPayload().orElseThrow())))
                .get(5, TimeUnit.SECONDS);
    }
}
