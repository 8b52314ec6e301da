/*
 * Drives the client queue service on a one-node setup over a real local entry store, checking two
 * paths: replicated changes ordered by vector clock, and an owner's insert, fetch and acknowledge.
 * The store is built and opened before each test and closed after it, and every scheduled call is
 * awaited, so each assertion sees the finished change. A session store proxy answers null to every
 * method, which ends any publish-available notification at once. Executors are direct, so
 * scheduled work runs on the calling thread.
 */
package app.clientqueue;

import app.config.ConfigReader;
import app.dispatch.HandlerMap;
import app.kind.ClusterStateNotifier;
import app.row.FlowConfiguration;
import buckets.BucketCoordinator;
import channel.Channel2;
import clock.VectorClock;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.MoreExecutors;
import config.ConfigParams;
import config.QueueConfig;
import messagedrop.MessageDropHandler;
import mqtt.Qos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.api.SessionStore;
import publish.PublishFactory;
import publish.PublishMessage;
import scope.ClientScope;
import storage.Serializer2;
import time.TimeCalculator;
import utils.ByteUtil;
import vectorclock.VectorClockComparator;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientQueueServiceTest {

    @TempDir
    Path dataFolder;

    private LocalEntryStore store;
    private ClientQueueService service;

    @BeforeEach
    void start() {
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        // With one bucket, every queue lands in the same bucket of the store.
        settings.setProperty("persistence.bucket.count", "1");
        final ConfigReader config = new ConfigReader(settings);
        store = new LocalEntryStore(config, new FlowConfiguration(), new ByteUtil(), new MetricRegistry(), new ConfigParams(config));
        store.init();

        final ClusterConfigProvider clusterConfig = new ClusterConfigProvider(config);
        final ClientScope scope = new ClientScope(ImmutableList.of("node1"));
        final HandlerMap handlers = new HandlerMap(MoreExecutors.newDirectExecutorService());
        // The channel and the scope know only node1, so the owner has no replicas to send to.
        final Channel2 channel = new Channel2(new NodeIdentity("node1"), clusterConfig, () -> handlers, scope, scope);
        // no session is known: a publish-available notification ends at once
        final SessionStore sessions = (SessionStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionStore.class}, (proxy, method, args) -> null);

        service = new ClientQueueService(store, clusterConfig, scope, channel, new BucketCoordinator(config),
                new TimeCalculator(), new Serializer2(), new VectorClockComparator(), new QueueConfig(),
                MoreExecutors.newDirectExecutorService(), config, null, null, sessions, new MessageDropHandler(),
                null, new ClusterStateNotifier());
    }

    @AfterEach
    void stop() {
        store.closeDB();
    }

    /**
     * Each message id gets its own topic and one-byte payload, so the topics the test reads back
     * show which message is which.
     */
    private static PublishMessage publish(final long id) {
        return new PublishFactory.PublishBuilder().messageId(id).clientId("sender").topic("t/" + id).qos(Qos.AT_LEAST_ONCE)
                .payload(new byte[]{(byte) id}).build();
    }

    private static VectorClock clock(final long timestamp) {
        // All clocks carry the same node2 entry and differ only in timestamp, so the ordering in
        // the replica test depends on the timestamp alone.
        return new VectorClock(Map.of("node2", 1L), timestamp);
    }

    private int count(final String queue) throws Exception {
        // Waits at most 10 seconds for the count, with the same false flag the inserts use.
        return service.scheduleCount(queue, false).get(10, TimeUnit.SECONDS);
    }

    @Test
    void a_replica_applies_an_older_clock_and_ignores_it() throws Exception {
        // Applies replicated changes in this order: the insert at clock 100 makes the count 1; the
        // insert at 50 is older and is dropped, leaving 1; the insert at 200 makes 2; the clear at
        // 150 is older than 200 and changes nothing; the clear at 300 empties the queue.
        service.scheduleInsertWithMode("client", false, publish(1), 100, QueueConfig.Mode.DISCARD, clock(100), false)
                .get(10, TimeUnit.SECONDS);
        assertEquals(1, count("client"));

        service.scheduleInsertWithMode("client", false, publish(2), 100, QueueConfig.Mode.DISCARD, clock(50), false)
                .get(10, TimeUnit.SECONDS);
        assertEquals(1, count("client"), "a change older than the replica's clock is dropped");

        service.scheduleInsertWithMode("client", false, publish(3), 100, QueueConfig.Mode.DISCARD, clock(200), false)
                .get(10, TimeUnit.SECONDS);
        assertEquals(2, count("client"));

        // a replicated clear with an older clock leaves the queue as it is
        service.applyClear("client", false, clock(150)).get(10, TimeUnit.SECONDS);
        assertEquals(2, count("client"));
        service.applyClear("client", false, clock(300)).get(10, TimeUnit.SECONDS);
        assertEquals(0, count("client"));
    }

    @Test
    void a_lone_owner_adds_polls_and_acks_without_replicas() throws Exception {
        service.scheduleInsert("client", false, publish(1)).get(10, TimeUnit.SECONDS);
        service.scheduleInsert("client", false, publish(2)).get(10, TimeUnit.SECONDS);

        // The two queued messages receive packet ids 7 and 8 in insertion order, so t/1 carries 7.
        final ImmutableList<PublishMessage> polled = service.scheduleFetchEntriesByIds("client", false,
                ImmutableIntArray.of(7, 8), 0, null).get(10, TimeUnit.SECONDS);
        assertEquals(ImmutableList.of("t/1", "t/2"), ImmutableList.of(polled.get(0).getTopic(), polled.get(1).getTopic()));
        assertEquals(7, polled.get(0).getPacketId());

        // Fetching the status of packet 7 acts as the acknowledgement: t/1 leaves the queue and
        // one message remains.
        service.scheduleFetchStatus("client", 7).get(10, TimeUnit.SECONDS);
        assertEquals(1, count("client"));
    }
}
