/*
 * Exercises the local entry store directly on a single-bucket store in a temporary folder: ordered
 * fetch with packet ids, duplicate filtering, removal by packet id, survival across a reopen, the
 * DISCARD and DISCARD_OLDEST limits, and hand-out of shared-queue entries. The open method can be
 * called again after closeDB to reopen the same folder, which is how the restart is simulated.
 * Every test must call open first, because the after-each hook closes the store it set.
 */
package app.clientqueue;

import app.config.ConfigReader;
import app.row.FlowConfiguration;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import config.ConfigParams;
import config.QueueConfig.Mode;
import mqtt.Qos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishFactory;
import publish.PublishMessage;
import utils.ByteUtil;

import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalEntryStoreTest {

    /**
     * With persistence.bucket.count set to 1, bucket 0 is the only bucket that exists.
     */
    private static final int BUCKET = 0;

    @TempDir
    Path dataFolder;

    private LocalEntryStore store;

    /**
     * This replaces the store field each time it runs, so after a reopen the after-each hook
     * closes the new instance.
     */
    private LocalEntryStore open() {
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        settings.setProperty("persistence.bucket.count", "1");
        final ConfigReader config = new ConfigReader(settings);
        store = new LocalEntryStore(config, new FlowConfiguration(), new ByteUtil(), new MetricRegistry(), new ConfigParams(config));
        store.init();
        return store;
    }

    @AfterEach
    void close() {
        store.closeDB();
    }

    private static PublishMessage publish(final long id, final Qos qos) {
        return new PublishFactory.PublishBuilder().messageId(id).clientId("sender").topic("t/" + id).qos(qos)
                .payload(new byte[]{(byte) id}).build();
    }

    private static ImmutableList<String> topics(final ImmutableList<PublishMessage> publishes) {
        return publishes.stream().map(PublishMessage::getTopic).collect(ImmutableList.toImmutableList());
    }

    @Test
    void poll_returns_messages_in_order_with_packet_ids_and_ack_removes_them() {
        open();
        for (long i = 1; i <= 3; i++) {
            assertTrue(store.tryAppend("client", false, publish(i, Qos.AT_LEAST_ONCE), 10, Mode.DISCARD, true, false, BUCKET));
        }
        // The second append repeats message id 1 from the same sender and returns false, leaving
        // three entries.
        assertFalse(store.tryAppend("client", false, publish(1, Qos.AT_LEAST_ONCE), 10, Mode.DISCARD, true, false, BUCKET),
                "a duplicate is filtered");

        // The given ids are assigned to the entries in queue order: t/1 gets 11, t/2 gets 12, t/3
        // gets 13.
        final ImmutableList<PublishMessage> polled = store.fetchEntriesByIds("client", false, ImmutableIntArray.of(11, 12, 13), 0, null, BUCKET);
        assertEquals(ImmutableList.of("t/1", "t/2", "t/3"), topics(polled));
        assertEquals(ImmutableList.of(11, 12, 13), polled.stream().map(PublishMessage::getPacketId).collect(Collectors.toList()));
        // All three entries are already in flight, so a fetch offering packet id 14 returns
        // nothing.
        assertTrue(store.fetchEntriesByIds("client", false, ImmutableIntArray.of(14), 0, null, BUCKET).isEmpty(),
                "messages in flight are not handed out again");

        // Removal by packet id returns the unique id of the entry it removed, here t/2, leaving 3
        // - 1 = 2.
        assertEquals(polled.get(1).getUniqueId(), store.removeByPacketId("client", 12, BUCKET));
        assertEquals(2, store.countEntries("client", false, BUCKET));

        // the queue survives a restart
        store.closeDB();
        // The reopened store reads the same data folder, and the count and the packet id 13
        // mapping are still there.
        open();
        assertEquals(2, store.countEntries("client", false, BUCKET));
        assertEquals(polled.get(2).getUniqueId(), store.removeByPacketId("client", 13, BUCKET));
    }

    @Test
    void a_full_queue_drops_by_its_mode() {
        open();
        assertTrue(store.tryAppend("a", false, publish(1, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD, true, false, BUCKET));
        assertTrue(store.tryAppend("a", false, publish(2, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD, true, false, BUCKET));
        // With a limit of 2 in DISCARD mode, the third message is rejected and the queue keeps t/1
        // and t/2.
        assertFalse(store.tryAppend("a", false, publish(3, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD, true, false, BUCKET));
        assertEquals(ImmutableList.of("t/1", "t/2"),
                topics(store.fetchEntriesByIds("a", false, ImmutableIntArray.of(1, 2, 3), 0, null, BUCKET)));

        assertTrue(store.tryAppend("b", false, publish(1, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD_OLDEST, true, false, BUCKET));
        assertTrue(store.tryAppend("b", false, publish(2, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD_OLDEST, true, false, BUCKET));
        // In DISCARD_OLDEST mode the third append succeeds by evicting t/1, so the queue holds t/2
        // and t/3.
        assertTrue(store.tryAppend("b", false, publish(3, Qos.AT_LEAST_ONCE), 2, Mode.DISCARD_OLDEST, true, false, BUCKET));
        assertEquals(ImmutableList.of("t/2", "t/3"),
                topics(store.fetchEntriesByIds("b", false, ImmutableIntArray.of(1, 2, 3), 0, null, BUCKET)));
    }

    @Test
    void a_shared_queue_hands_a_message_to_one_subscriber_only() {
        open();
        assertTrue(store.tryAppend("group/t", true, publish(1, Qos.AT_LEAST_ONCE), 10, Mode.DISCARD, true, false, BUCKET));

        // The last argument names the shared subscriber: sub-1 takes the only entry, so sub-2's
        // fetch is empty.
        final ImmutableList<PublishMessage> first = store.fetchEntriesByIds("group/t", true, ImmutableIntArray.of(1), 0, "sub-1", BUCKET);
        assertEquals(1, first.size());
        assertTrue(store.fetchEntriesByIds("group/t", true, ImmutableIntArray.of(1), 0, "sub-2", BUCKET).isEmpty());

        // the first subscriber goes away: its message is handed to the next one
        store.removeSharedMarker("group/t", "sub-1", BUCKET);
        assertEquals(1, store.fetchEntriesByIds("group/t", true, ImmutableIntArray.of(1), 0, "sub-2", BUCKET).size());

        // Removing the shared entry by its unique id empties the queue; removing the marker alone
        // left the entry in place.
        store.removeSharedEntry("group/t", first.get(0).getUniqueId(), BUCKET);
        assertEquals(0, store.countEntries("group/t", true, BUCKET));
    }
}
