/*
 * Checks that the Xodus-backed store of packet ids per client keeps adds, removals and topic
 * removal across closing and reopening in one data folder. Each phase ends with closeDB, so the
 * next open() has to read from disk what the phase before it wrote.
 */
package flowcontrol;

import app.config.ConfigReader;
import app.row.FlowConfiguration;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import config.ConfigParams;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import utils.ByteUtil;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XodusMessageFlowStoreTest {

    @TempDir
    Path dataFolder;

    /**
     * Builds a store over the temporary folder with two buckets. init must run before any other
     * call on it.
     */
    private XodusMessageFlowStore open() {
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        settings.setProperty("persistence.bucket.count", "2");
        final ConfigReader config = new ConfigReader(settings);
        final XodusMessageFlowStore store = new XodusMessageFlowStore(config, new FlowConfiguration(), new ByteUtil(),
                new MetricRegistry(), new ConfigParams(config));
        store.init();
        return store;
    }

    @Test
    void add_remove_take_survive_reopening() {
        XodusMessageFlowStore store = open();
        assertTrue(store.add("client-a", 1, 0));
        // add returns false when the id is already there, and the stored set is unchanged.
        assertFalse(store.add("client-a", 1, 0), "a packet id already present is not added twice");
        assertTrue(store.add("client-a", 40000, 0));
        // 65535 is the largest unsigned 16-bit value, stored next to 1 and 40000.
        assertTrue(store.add("client-a", 65535, 0));
        // client-ab starts with client-a, so this key shows that work on one client does not touch
        // a client whose name merely shares the prefix.
        assertTrue(store.add("client-ab", 7, 0));
        assertTrue(store.remove("client-a", 65535, 0));
        // A second remove of the same id returns false.
        assertFalse(store.remove("client-a", 65535, 0));
        store.closeDB();

        store = open();
        assertEquals(ImmutableSet.of(1, 40000), store.getPacketIds("client-a", 0));
        assertTrue(store.contains("client-a", 40000, 0));
        // take: read, then remove the topic; the neighbouring topic keeps its id
        store.removeTopic("client-a", 0);
        store.closeDB();

        store = open();
        // After reopening, the removed topic is gone for client-a while client-ab still holds 7.
        assertEquals(ImmutableSet.of(), store.getPacketIds("client-a", 0));
        assertEquals(ImmutableSet.of(7), store.getPacketIds("client-ab", 0));
        // putPacketIds replaces the stored set: 7 is gone afterwards and only 2 and 33000 remain.
        store.putPacketIds("client-ab", ImmutableSet.of(2, 33000), 0);
        assertEquals(ImmutableSet.of(2, 33000), store.getPacketIds("client-ab", 0));
        store.closeDB();
    }
}
