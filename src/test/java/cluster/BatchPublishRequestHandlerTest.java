/*
 * Builds a BatchPublishRequestHandler whose HandlerMap routes every ClusterPublishRequest to a
 * real PublishDeduplicationRequestHandler. That handler uses dynamic-proxy stores: the session
 * store knows only the client "connected", and the queue store records each call as
 * method:client:QoS. handle passes a request in with a Response that decodes the reply through
 * KryoCodec and waits up to ten seconds for it. The tests cover per-client results, answers served
 * from the dedup cache, a batch for clients the node does not own, and a resend after a storage
 * error.
 */
package cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.clientqueue.AsyncEntryStore;
import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;

import buckets.BucketCoordinator;

import channel.KryoCodec;

import clientsession.AttributeValue;

import cluster.dispatch.NodeIdentity;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import delivery.ClientPublishResult;

import messaging.MessageStatus;
import messaging.RequestResponse;

import metrics.MetricsHolder;

import mqtt.Qos;

import notifications.FailureNotifier;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.Test;

import persistence.api.SessionStore;

import publish.PublishFactory;
import publish.PublishMessage;

import routing.PublishItem;

import scope.ClientScope;

import time.TimeCalculator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A batch of publishes that another node sends for clients of this node: each item goes through
 * the de-duplicating publish handler, which queues for a client with a session and answers per
 * client; a repeat of the same publish is answered from the cache and not queued again.
 */
class BatchPublishRequestHandlerTest {

    /**
     * Each entry reads method name, then first argument, then the QoS of the PublishMessage passed
     * as third argument.
     */
    private final List<String> queued = new ArrayList<>();
    private final MetricRegistry registry = new MetricRegistry();
    private final MetricsHolder metrics = new MetricsHolder(registry);

    /**
     * Only find with client id "connected" returns a value. Every other call, "offline" included,
     * gets null, which the first test expects to come back as NOT_CONNECTED.
     */
    private final SessionStore sessions = (SessionStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SessionStore.class}, (proxy, method, args) ->
                    method.getName().equals("find") && "connected".equals(args[0]) ? new AttributeValue(true, "a", 0L) : null);

    /**
     * Every method called on the queue store is recorded, on the assumption that its third
     * argument is a PublishMessage, and answered with an already-completed future.
     */
    private final AsyncEntryStore queues = (AsyncEntryStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AsyncEntryStore.class}, (proxy, method, args) -> {
                queued.add(method.getName() + ":" + args[0] + ":" + ((PublishMessage) args[2]).getQoS());
                return Futures.immediateFuture(null);
            });

    /**
     * Set by node so the tests can look into its publishIdCache.
     */
    private PublishDeduplicationRequestHandler publishHandler;

    private BatchPublishRequestHandler node(final String owner) {
        return node(owner, sessions);
    }

    /**
     * The owner becomes the handler's ClientScope while the node identity is always "a". So
     * node("a") owns the clients and node("b") does not.
     */
    private BatchPublishRequestHandler node(final String owner, final SessionStore sessions) {
        final ConfigReader config = new ConfigReader(new Properties());
        final NodeIdentity identity = new NodeIdentity("a");
        publishHandler = new PublishDeduplicationRequestHandler(sessions, queues,
                config, registry, new FailureNotifier(), metrics, new BucketCoordinator(config), new TimeCalculator(),
                new ClientScope(ImmutableList.of(owner)), identity);
        final HandlerMap handlers = new HandlerMap(MoreExecutors.newDirectExecutorService());
        handlers.register(ClusterPublishRequest.class, publishHandler);
        return new BatchPublishRequestHandler(() -> handlers, identity);
    }

    private static KryoCodec.Reply handle(final BatchPublishRequestHandler handler, final BatchedPublishRequest request) throws InterruptedException {
        final BlockingQueue<KryoCodec.Reply> replies = new ArrayBlockingQueue<>(1);
        // The Object overload decodes the reply bytes. The Message overload unwraps the buffer and
        // passes it to the Object overload. The queue holds one reply, so a second reply in one
        // call would make add throw.
        handler.handle(request, new RequestResponse(new Response() {
            @Override
            public void send(final Object reply, final boolean isException) {
                replies.add(KryoCodec.decodeReply((byte[]) reply));
            }

            @Override
            public void send(final Message reply, final boolean isException) {
                send(reply.getBuffer(), isException);
            }
        }), "b");
        // poll waits because the reply may be sent from another thread once the handler's futures
        // complete.
        final KryoCodec.Reply reply = replies.poll(10, TimeUnit.SECONDS);
        assertTrue(reply != null, "no reply");
        return reply;
    }

    private static BatchedPublishRequest batch(final PublishMessage message, final String... clientIds) {
        final List<PublishItem> items = new ArrayList<>();
        for (final String clientId : clientIds) {
            // a QoS 0 subscription: the packet id field carries the subscription's QoS
            items.add(new PublishItem(clientId, 0, (byte) 0, null, new ArrayList<>(), null));
        }
        return new BatchedPublishRequest(message, items);
    }

    @Test
    void batch_reports_delivered_and_not_connected_and_a_repeat_is_not_queued_again() throws Exception {
        final BatchPublishRequestHandler handler = node("a");
        final PublishMessage message = new PublishFactory.PublishBuilder().messageId(7).clientId("sender").topic("t")
                .qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build();

        final KryoCodec.Reply first = handle(handler, batch(message, "connected", "offline"));
        assertEquals(MessageStatus.OK, first.status);
        assertEquals(Map.of("connected", ClientPublishResult.DELIVERED, "offline", ClientPublishResult.NOT_CONNECTED), first.result);
        // Only "connected" was queued, and with QoS 0 from its batch item rather than the
        // publish's AT_LEAST_ONCE.
        assertEquals(List.of("scheduleInsert:connected:" + Qos.AT_MOST_ONCE), queued);

        // the reply goes out just before the cached result turns from IN_PROGRESS to DELIVERED
        final String key = "connected_" + message.getUniqueId();
        // Waits up to 100 × 10 ms for the entry to settle, so the repeat is answered as DELIVERED
        // rather than IN_PROGRESS.
        for (int i = 0; i < 100 && publishHandler.publishIdCache.getIfPresent(key) != ClientPublishResult.DELIVERED; i++) {
            Thread.sleep(10);
        }
        final KryoCodec.Reply repeat = handle(handler, batch(message, "connected", "offline"));
        // The repeat gets the same per-client map, and no second insert is scheduled.
        assertEquals(first.result, repeat.result);
        assertEquals(1, queued.size(), "the repeat is answered from the cache");
    }

    @Test
    void batch_for_clients_owned_elsewhere_is_not_responsible() throws Exception {
        final PublishMessage message = new PublishFactory.PublishBuilder().messageId(8).clientId("sender").topic("t")
                .qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build();

        // This node owns only "b", so the whole batch is refused before anything is queued.
        assertEquals(MessageStatus.NOT_RESPONSIBLE, handle(node("b"), batch(message, "connected")).status);
        assertTrue(queued.isEmpty());
    }

    @Test
    void a_publish_failed_by_a_storage_error_is_queued_when_sent_again() throws Exception {
        final AtomicBoolean failed = new AtomicBoolean();
        // The proxy throws on the first find only. getAndSet flips the flag, so every later call
        // is passed through reflection to the normal session proxy.
        final BatchPublishRequestHandler handler = node("a", (SessionStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("find") && !failed.getAndSet(true)) {
                        throw new IllegalStateException("storage error");
                    }
                    return method.invoke(sessions, args);
                }));
        final PublishMessage message = new PublishFactory.PublishBuilder().messageId(9).clientId("sender").topic("t")
                .qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build();

        // The storage error makes the first attempt FAILED. The same publish sent again is
        // delivered and queued once, so a FAILED result does not stop a resend the way a cached
        // DELIVERED does.
        assertEquals(Map.of("connected", ClientPublishResult.FAILED), handle(handler, batch(message, "connected")).result);
        assertEquals(Map.of("connected", ClientPublishResult.DELIVERED), handle(handler, batch(message, "connected")).result);
        assertEquals(List.of("scheduleInsert:connected:" + Qos.AT_MOST_ONCE), queued);
    }
}
