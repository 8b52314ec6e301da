package app.consumer;

import app.config.ConfigReader;
import app.consumer.runner.PollingTaskFactory;
import app.kind.ClusterStateNotifier;
import buckets.BucketCoordinator;
import callback.CallbackExecutor;
import channel.Channel2;
import classloader.ExtensionClassLoader;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import extensions.ExtensionRegistry;
import extensiontasks.AuthenticationContext;
import items.PublishItem;
import metrics.MetricsHolder;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import persistence.MessageQueue;
import publish.PublishFactory;
import publish.PublishMessage;
import queue.FlagHolder;
import scope.ClientScope;
import topictree.TopicTreeService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A lone node: a consumer registered through the ConsumerService is subscribed in the topic tree
 * under "consumer#id"; a message that lands in its queue is polled, handed to the consumer and
 * removed from the queue.
 */
class ConsumerServiceTest {

    /**
     * The node's queues, as the publish path fills them; an exhausted queue polls as null.
     */
    private static class Queues extends MessageQueue {
        final Map<String, List<PublishMessage>> messages = new ConcurrentHashMap<>();
        final BlockingQueue<String> removed = new LinkedBlockingQueue<>();
        volatile boolean failNextPoll;

        Queues() {
            super(null, null, null);
        }

        @Override
        public ListenableFuture<ImmutableList<PublishMessage>> poll(final String queueId, final int limit) {
            if (failNextPoll) {
                failNextPoll = false;
                return Futures.immediateFailedFuture(new IllegalStateException("queue store not reachable"));
            }
            final List<PublishMessage> queue = messages.remove(queueId);
            return Futures.immediateFuture(queue == null ? null : ImmutableList.copyOf(queue));
        }

        @Override
        public ListenableFuture<FlagHolder> remove(final String queueId, final String uniqueId) {
            removed.add(queueId + " " + uniqueId);
            return Futures.immediateFuture(null);
        }
    }

    private Queues queues;
    private PollingSubscriptionHandler subscriptions;
    private final BlockingQueue<String> consumed = new LinkedBlockingQueue<>();

    @Test
    void registered_consumer_receives_a_message_of_its_filter() throws Exception {
        final TopicTreeService topicTree = registerConsumer();

        final List<String> subscribers = new ArrayList<>();
        for (final PublishItem item : topicTree.getSubscribers("orders/1").get(5, TimeUnit.SECONDS).getItems()) {
            subscribers.addAll(item.getSubscribers());
        }
        assertTrue(subscribers.contains("ordersnode1"), "subscribed as " + subscribers);

        // the publish path puts the message into a shard queue of the consumer and tells the handler
        final String queue = publish(7);
        assertEquals("orders/1 pizza", consumed.poll(10, TimeUnit.SECONDS));
        assertEquals(queue + " publisher_7", queues.removed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void polling_goes_on_after_a_failed_poll() throws Exception {
        registerConsumer();
        queues.failNextPoll = true;
        publish(1);
        Thread.sleep(500);

        // the failed cycle has ended; the next change of the queue starts a new one
        publish(2);
        assertEquals("orders/1 pizza", consumed.poll(10, TimeUnit.SECONDS));
    }

    private String publish(final long messageId) {
        final String queue = "consumer#orders/orders/#\0" + 1;
        final PublishMessage publish = new PublishFactory.PublishBuilder().topic("orders/1").qos(Qos.AT_LEAST_ONCE)
                .clientId("publisher").messageId(messageId).payload("pizza".getBytes(StandardCharsets.UTF_8)).build();
        queues.messages.put(queue, List.of(publish));
        subscriptions.onQueueChanged(queue);
        return queue;
    }

    private TopicTreeService registerConsumer() throws Exception {
        final Properties properties = new Properties();
        properties.setProperty("topic-tree.distribution-level", "1");
        properties.setProperty("shared-subscription.shards", "2");
        properties.setProperty("extension.plugin-consumer.thread-count", "2");
        final ConfigReader config = new ConfigReader(properties);
        final NodeIdentity identity = new NodeIdentity("node1");
        final ClientScope scope = new ClientScope(ImmutableList.of(identity.getId()));
        final ClusterConfigProvider clusterConfig = new ClusterConfigProvider(config);
        final Channel2 channel = new Channel2(identity, clusterConfig, () -> null, scope, scope);
        final BucketCoordinator buckets = new BucketCoordinator(config);
        final TopicTreeService topicTree = new TopicTreeService(scope, channel, clusterConfig, new MetricsHolder(new MetricRegistry()),
                config, () -> null, identity, buckets, scope, null);
        queues = new Queues();

        final List<SubscriptionHandler> handler = new ArrayList<>();
        final ConsumerWorkerPoolImpl workers = new ConsumerWorkerPoolImpl(config,
                new PollingTaskFactory(new AuthenticationContext(), () -> handler.get(0), new MetricRegistry(), config),
                identity, new MetricRegistry());
        subscriptions = new PollingSubscriptionHandler(topicTree, identity, queues, workers, scope,
                new ClusterStateNotifier(), buckets, config);
        handler.add(subscriptions);
        workers.startWorkers();
        final ConsumerRegistry registry = new ConsumerRegistry(subscriptions, workers, new ExtensionRegistry());
        final ConsumerServiceImpl service = new ConsumerServiceImpl(new CallbackExecutor(), registry,
                new ExtensionClassLoader("test.Extension", getClass().getClassLoader()));

        service.registerConsumer("orders", new ConsumerOptionsBuilderImpl().topicFilters("orders/#").build(),
                () -> (input, output) -> consumed.add(input.getPublish().getTopic() + " "
                        + StandardCharsets.UTF_8.decode(input.getPublish().getPayload().orElseThrow())))
                .get(5, TimeUnit.SECONDS);

        return topicTree;
    }
}
