/*
 * Builds two Channel2 nodes directly instead of through modules. The first has an empty
 * HandlerMap. The second has a real publish handler and a BatchPublishRequestHandler, both over
 * proxy-made SessionStore and AsyncEntryStore. Static lists, filled by the proxies and by a
 * wrapping HandlerMap, record what reached the second node: queue inserts as "client:topic", and
 * every dispatched request. The test drives PublishDistributorImpl on the first node, then checks
 * each client's status, the answering node id, the queued entries and the number of batches.
 */
package cluster.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.ClientSessionStore;
import app.clientqueue.AsyncEntryStore;
import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;

import buckets.BucketCoordinator;

import channel.Channel2;

import clientsession.AttributeValue;

import cluster.BatchPublishRequestHandler;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import delivery.ClientPublishResult;
import delivery.PublishResult;

import metrics.MetricsHolder;

import mqtt.Qos;

import notifications.FailureNotifier;

import org.jgroups.blocks.MessageDispatcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import persistence.api.SessionStore;

import publish.PublishFactory;
import publish.PublishMessage;

import routing.PublishItem;

import scope.ClientScope;

import time.TimeCalculator;

import transport.ClusterAddress;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Two nodes on loopback: a publish to clients whose sessions are on the other node goes there as
 * one batch, and each client's result comes back with the node that answered.
 */
class PublishDistributorImplTest {

    /**
     * Both nodes list both loopback addresses, so each can find the other whichever one connects
     * first.
     */
    private static final String MEMBERS = "127.0.0.1[7930],127.0.0.1[7931]";
    /**
     * Static because the proxies built in the static connect method write into these lists.
     * Copy-on-write because they are appended from the channel's threads and read by the test
     * thread.
     */
    private static final List<String> queued = new CopyOnWriteArrayList<>();
    private static final List<Object> requestsOnSecond = new CopyOnWriteArrayList<>();
    private static Channel2 first;
    private static Channel2 second;

    @BeforeAll
    static void connect() throws Exception {
        // The first node only sends in this test, so its handler map registers nothing.
        first = node("first", 7930, new HandlerMap(MoreExecutors.newDirectExecutorService()));

        final ConfigReader config = new ConfigReader(new Properties());
        final MetricRegistry registry = new MetricRegistry();
        final NodeIdentity identity = new NodeIdentity("second");
        // Only find for client id "connected" returns a session, connected on node "second". Every
        // other method and client gets null, which the test expects to end as NOT_CONNECTED.
        final SessionStore sessions = proxy(SessionStore.class, (method, args) ->
                method.equals("find") && "connected".equals(args[0]) ? new AttributeValue(true, "second", 0L) : null);
        // Every call is taken as a queue insert: args[0] is recorded as the client and args[2] is
        // cast to PublishMessage for its topic. The returned future is already complete.
        final AsyncEntryStore queues = proxy(AsyncEntryStore.class, (method, args) -> {
            queued.add(args[0] + ":" + ((PublishMessage) args[2]).getTopic());
            return Futures.immediateFuture(null);
        });
        // Records each request before passing it on. This lets the test count
        // BatchedPublishRequest instances apart from any other requests that go through the same
        // map.
        final HandlerMap handlers = new HandlerMap(MoreExecutors.newDirectExecutorService()) {
            @Override
            public com.google.common.util.concurrent.ListenableFuture<Void> dispatch(final request.Request request,
                    final messaging.RequestResponse response, final String sender) {
                requestsOnSecond.add(request);
                return super.dispatch(request, response, sender);
            }
        };
        handlers.register(ClusterPublishRequest.class, new cluster.PublishDeduplicationRequestHandlerAccess().create(sessions, queues,
                config, registry, new MetricsHolder(registry), new BucketCoordinator(config), new ClientScope(ImmutableList.of("second")), identity));
        // The batch handler gets a supplier of this same map, which also holds the
        // ClusterPublishRequest handler registered just above.
        handlers.register(BatchedPublishRequest.class, new BatchPublishRequestHandler(() -> handlers, identity));
        second = node("second", 7931, handlers);
        // Waits up to 100 × 100 ms (10 s) for the first node to see both members. The assertion
        // after it turns a failed discovery into a clear message instead of a later timeout.
        for (int i = 0; i < 100 && first.getNodes().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, first.getNodes().size(), "the nodes did not find each other");
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(PublishDistributorImplTest.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> answer.apply(method.getName(), args));
    }

    private static Channel2 node(final String id, final int port, final HandlerMap handlers) throws Exception {
        final ClusterConfigProvider config = new ClusterConfigProvider(new ConfigReader(new Properties()));
        // Both ClientScope arguments hold only this node's own id.
        final Channel2 channel = new Channel2(new NodeIdentity(id), config, () -> handlers,
                new ClientScope(ImmutableList.of(id)), new ClientScope(ImmutableList.of(id)));
        channel.connect(new ClusterAddress("publish-test", "127.0.0.1", port, MEMBERS), new MessageDispatcher());
        return channel;
    }

    @AfterAll
    static void disconnect() {
        // The second node leaves before the first, the reverse of start order.
        second.disconnect();
        first.disconnect();
    }

    @Test
    void clients_on_another_node_get_one_batch_and_their_results() throws Exception {
        // The first node's session store places every client passed to groupClientsByNode on node
        // "second" and answers any other call with "second". So both clients, connected or not,
        // are sent to that node.
        final ClientSessionStore sessionsOfFirst = proxy(ClientSessionStore.class, (method, args) ->
                method.equals("groupClientsByNode") ? Map.of("second", (Set<String>) args[0]) : "second");
        final PublishDistributorImpl distributor = new PublishDistributorImpl(first, sessionsOfFirst);
        final PublishMessage message = new PublishFactory.PublishBuilder().messageId(9).clientId("sender").topic("news")
                .qos(Qos.AT_MOST_ONCE).payload(new byte[]{1}).build();
        final PublishItem item = new PublishItem("ignored", 0, (byte) 0, null, new ArrayList<>(), null);

        // Results are keyed by client id. The wait is capped at 10 s, so a lost reply fails the
        // test instead of hanging it.
        final Map<String, PublishResult> results = distributor.publishToClients(message,
                Map.of("connected", item, "offline", item), Executors.newSingleThreadExecutor()).get(10, TimeUnit.SECONDS);

        assertEquals(ClientPublishResult.DELIVERED, results.get("connected").getStatus());
        assertEquals(ClientPublishResult.NOT_CONNECTED, results.get("offline").getStatus());
        assertEquals("second", results.get("connected").getNodeId());
        // Only the connected client was queued, under the message's topic "news"; the offline
        // client got its status without an insert.
        assertEquals(List.of("connected:news"), queued);
        // Both clients went out in a single BatchedPublishRequest, not one request each.
        assertEquals(1, requestsOnSecond.stream().filter(BatchedPublishRequest.class::isInstance).count(), "one batch for the node");
    }
}
