/*
 * Exercises ExodusAttributeStore against a temporary data folder configured with a single
 * persistence bucket. Before each test a fresh store is opened, and after each test it is closed.
 * newStore always builds and inits a store on the same folder, which lets the first test close and
 * reopen it to check that writes persist. The tests cover overwriting by key, reading a client's
 * entries, removal leaving a marker that removeExpired later purges, and reading in pages through
 * a BatchedReadCursor.
 */
package app.row;

import app.config.ConfigReader;
import app.keyindex.CompoundKey;
import app.keyindex.IndexedSet;
import app.keyindex.PrimaryKey;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import config.ConfigParams;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import utils.ByteUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ExodusAttributeStoreTest {

    @TempDir
    Path dataFolder;
    private ExodusAttributeStore store;

    @BeforeEach
    void open() {
        store = newStore();
    }

    @AfterEach
    void close() {
        store.closeDB();
    }

    /**
     * init must run before the store is used; because the folder comes from the TempDir, a second
     * call opens the data the first store wrote.
     */
    private ExodusAttributeStore newStore() {
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        settings.setProperty("persistence.bucket.count", "1");
        final ConfigReader config = new ConfigReader(settings);
        final ExodusAttributeStore s = new ExodusAttributeStore(config, new FlowConfiguration(), new ByteUtil(),
                new MetricRegistry(), new ConfigParams(config));
        s.init();
        return s;
    }

    private static CompoundKey key(final String client, final String name) {
        return new CompoundKey(new PrimaryKey(false, client), name);
    }

    @Test
    void attributes_are_read_back_after_reopening_and_removal_leaves_a_marker_that_expires() throws Exception {
        store.put(key("c1", "a"), new byte[]{1}, 100, 0);
        store.put(key("c1", "b"), new byte[]{2}, 100, 0);
        // Writes key a again with a later timestamp; after reopening, reads must return this value
        // and timestamp 200, not the first ones.
        store.put(key("c1", "a"), new byte[]{3}, 200, 0);
        store.closeDB();
        store = newStore();

        assertArrayEquals(new byte[]{3}, store.get(key("c1", "a"), 0).getValue());
        assertEquals(200, store.get(key("c1", "a"), 0).getTimestamp());
        assertEquals(2, store.getMessages(new PrimaryKey(false, "c1")).getValues().size());

        final long now = System.currentTimeMillis();
        assertArrayEquals(new byte[]{2}, store.getAndRemove(key("c1", "b"), now, 0).getValue());
        assertArrayEquals(new byte[]{3}, store.getAndRemove(key("c1", "a"), now, 0).getValue());
        // With both attributes removed, getMessages returns null even though the client still has
        // a removal marker stored.
        assertNull(store.getMessages(new PrimaryKey(false, "c1")), "only the removal marker is left");

        // An expiry of 60 000 keeps the marker just written; after the 5 ms sleep, an expiry of 1
        // removes it and reports client c1.
        assertEquals(ImmutableSet.of(), store.removeExpired(60_000, 0), "a marker younger than the expiry stays");
        Thread.sleep(5);
        assertEquals(ImmutableSet.of("c1"), store.removeExpired(1, 0));
        assertEquals(ImmutableSet.of(), store.getAllEntries(new PrimaryKey(false, "c1"), 0));
    }

    @Test
    void batched_read_resumes_after_the_last_key_read() {
        for (final String client : new String[]{"a", "b", "c"}) {
            store.put(key(client, "x"), new byte[]{9}, 1, 0);
        }
        // The loop calls readBatch until the cursor reports END, bounded at 10 rounds; the keys
        // must come back in order a, b, c without repeats.
        final BatchedReadCursor cursor = new BatchedReadCursor(1);
        final List<String> read = new ArrayList<>();
        for (int i = 0; i < 10 && cursor.getState() != BatchedReadCursor.CursorState.END; i++) {
            for (final IndexedSet set : store.readBatch(k -> true, 0, cursor)) {
                read.add(set.getIndex().getKey());
            }
        }
        assertEquals(List.of("a", "b", "c"), read);
    }
}
