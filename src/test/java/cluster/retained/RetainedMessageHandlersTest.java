/*
 * Drives the retained-message add, get and put-all handlers against a real page store opened under
 * a per-test temporary folder. Each reply is read through a stub response that decodes the Kryo
 * bytes into a one-slot queue. open() must run before any handler is built, because it sets both
 * config and store, which the handlers and ClusterConfigProvider take. The first test adds topics,
 * looks them up by exact topic and by wildcard, and applies a delete-and-replicate batch. It then
 * closes and reopens the store on the same folder to read the data back. The second test shows an
 * add refused when the scope's node differs from the local identity.
 */
package cluster.retained;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.config.ConfigReader;
import app.row.FlowConfiguration;
import app.snapshot.RetainedMessageAddRequest;
import app.snapshot.RetainedMessageDeleteRequest;
import app.snapshot.RetainedMessageGetRequest;
import app.snapshot.RetainedMessagePutAllRequest;
import app.snapshot.RetainedMessageReplicateAddRequest;
import app.store.RetainedMessagePageStore;

import channel.KryoCodec;

import clock.VectorClock;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;

import config.ConfigParams;

import messaging.MessageStatus;
import messaging.RequestResponse;

import mqtt.Qos;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import retained.RetainedMessage;

import scope.ClientScope;

import time.TimeCalculator;

import utils.ByteUtil;

import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Retained messages go into the store through the cluster handlers, are found by exact topic and
 * by wildcard, are deleted by a put-all batch, and are kept under the data folder.
 */
class RetainedMessageHandlersTest {

    /**
     * A fresh folder per test; reopening the store on it within one test reads back what was
     * written before.
     */
    @TempDir
    Path dataFolder;

    /**
     * Scope of the single node "a", matching the identity below, so handlers built with it treat
     * this node as responsible; it is passed as both scope arguments.
     */
    private final ClientScope scope = new ClientScope(ImmutableList.of("a"));
    private final NodeIdentity identity = new NodeIdentity("a");
    private ConfigReader config;
    private RetainedMessagePageStore store;

    /**
     * Each call builds new settings, config and store and replaces both fields, so handlers built
     * earlier keep the store they were given.
     */
    private RetainedMessagePageStore open() {
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        settings.setProperty("persistence.bucket.count", "4");
        config = new ConfigReader(settings);
        store = new RetainedMessagePageStore(config, new FlowConfiguration(), new ByteUtil(), new MetricRegistry(), new ConfigParams(config));
        store.init();
        return store;
    }

    @AfterEach
    void close() {
        // Closes whichever store open() created last, without waiting on the returned future.
        store.closeAsync();
    }

    /**
     * At-least-once QoS, payload taken from the string's bytes in the platform charset; the topic
     * is set inside the message as well as in the request carrying it.
     */
    private static RetainedMessage message(final String topic, final String payload) {
        return new RetainedMessage(payload.getBytes(), Qos.AT_LEAST_ONCE, 1L, 5L, null, "publisher", topic, null, null);
    }

    /**
     * Handles the request and waits for its one reply.
     */
    private static KryoCodec.Reply handle(final app.dispatch.RequestHandler handler, final request.Request request) throws InterruptedException {
        // Capacity one: a second reply to the same request would make add throw
        // IllegalStateException inside send.
        final BlockingQueue<KryoCodec.Reply> replies = new ArrayBlockingQueue<>(1);
        // Both send overloads end in the byte-array one, so the handler may answer with a raw
        // object or a JGroups message.
        final RequestResponse response = new RequestResponse(new Response() {
            @Override
            public void send(final Object reply, final boolean isException) {
                replies.add(KryoCodec.decodeReply((byte[]) reply));
            }

            @Override
            public void send(final Message reply, final boolean isException) {
                send(reply.getBuffer(), isException);
            }
        });
        handler.handle(request, response, "b");
        // Waits up to ten seconds; a missing reply fails the assertion with its message instead of
        // a NullPointerException later.
        final KryoCodec.Reply reply = replies.poll(10, TimeUnit.SECONDS);
        assertTrue(reply != null, "no reply");
        return reply;
    }

    @Test
    void retained_message_is_found_by_exact_topic_and_wildcard_and_gone_after_delete() throws Exception {
        open();
        final ClusterConfigProvider clusterConfig = new ClusterConfigProvider(config);
        final RetainedMessageAddHandler add = new RetainedMessageAddHandler(store, scope, scope, identity, clusterConfig, new TimeCalculator());
        final RetainedMessageGetHandler get = new RetainedMessageGetHandler(store, scope, scope, identity, clusterConfig);
        final RetainedMessagePutAllHandler putAll = new RetainedMessagePutAllHandler(store,
                MoreExecutors.newDirectExecutorService(), new TimeCalculator(), config);

        // Two topics of the same home/<room>/temp shape, so the wildcard lookups below can match
        // both.
        assertEquals(MessageStatus.OK, handle(add, new RetainedMessageAddRequest(1L, "home/kitchen/temp", message("home/kitchen/temp", "21"))).status);
        assertEquals(MessageStatus.OK, handle(add, new RetainedMessageAddRequest(2L, "home/garden/temp", message("home/garden/temp", "12"))).status);

        final KryoCodec.Reply exact = handle(get, new RetainedMessageGetRequest(3L, "home/kitchen/temp"));
        assertEquals(MessageStatus.OK, exact.status);
        // An exact-topic get returns the whole RetainedMessage as its result, so the payload can
        // be compared.
        assertArrayEquals("21".getBytes(), ((RetainedMessage) exact.result).getPayload());
        // an exact get leaves the message in the store
        assertEquals(MessageStatus.OK, handle(get, new RetainedMessageGetRequest(3L, "home/kitchen/temp")).status);
        assertTrue(store.getAsync("home/kitchen/temp").get() != null);

        // A wildcard get returns the set of matching topic names, not messages: + matches one
        // level, # all remaining levels.
        assertEquals(Set.of("home/kitchen/temp", "home/garden/temp"), handle(get, new RetainedMessageGetRequest(4L, "home/+/temp")).result);
        assertEquals(Set.of("home/kitchen/temp", "home/garden/temp"), handle(get, new RetainedMessageGetRequest(4L, "home/#")).result);
        assertEquals(Set.of(), handle(get, new RetainedMessageGetRequest(4L, "garden/#")).result);

        // a batch deletes one topic and replicates another
        final RetainedMessagePutAllRequest batch = new RetainedMessagePutAllRequest(Set.of(
                new RetainedMessageDeleteRequest(5L, new VectorClock(), "home/kitchen/temp"),
                new RetainedMessageReplicateAddRequest(5L, new VectorClock(), "office/temp", message("office/temp", "19"))));
        // The direct executor service runs submitted work on the calling thread.
        assertEquals(MessageStatus.OK, handle(putAll, batch).status);

        // After the delete an exact get still answers OK, only with a null result.
        final KryoCodec.Reply deleted = handle(get, new RetainedMessageGetRequest(6L, "home/kitchen/temp"));
        assertEquals(MessageStatus.OK, deleted.status);
        assertNull(deleted.result);
        // office/temp lies outside home/#, so only the garden topic is left there.
        assertEquals(Set.of("home/garden/temp"), handle(get, new RetainedMessageGetRequest(6L, "home/#")).result);

        // the store is read back from the data folder
        store.closeAsync().get();
        // Reopens on the same data folder, replacing store and config; the deleted kitchen topic
        // must stay gone and the replicated office topic must be present.
        open();
        assertEquals(Set.of("home/garden/temp", "office/temp"), store.listKeysAsync("").get());
        assertArrayEquals("19".getBytes(), store.getAsync("office/temp").get().getPayload());
    }

    @Test
    void add_on_a_node_that_does_not_own_the_topic_is_not_responsible() throws Exception {
        open();
        final ClientScope other = new ClientScope(ImmutableList.of("b"));
        final RetainedMessageAddHandler add = new RetainedMessageAddHandler(store, other, other, identity,
                new ClusterConfigProvider(config), new TimeCalculator());

        // The scope names node "b" while the identity is "a", so the add is answered
        // NOT_RESPONSIBLE and nothing is written.
        assertEquals(MessageStatus.NOT_RESPONSIBLE, handle(add, new RetainedMessageAddRequest(1L, "t", message("t", "x"))).status);
        assertTrue(store.listKeysAsync("").get().isEmpty());
    }
}
