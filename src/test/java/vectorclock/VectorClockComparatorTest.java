/*
 * Tests VectorClockComparator.compare, which reports one of older, newer or conflict to a callback
 * for a remote clock against a local one. When the remote change is newer or conflicts, it also
 * writes a clock to the KeyClockMap under the given key. The compare helper records the callback
 * names and asserts that exactly one arrived. The clock helper builds a VectorClock from a
 * timestamp and alternating node-id and counter arguments. Also covered are ignoring the counters
 * of a removed node and tick giving later timestamps for the same key.
 */
package vectorclock;

import buckets.KeyClockMap;
import clock.VectorClock;
import org.junit.jupiter.api.Test;
import storage.Serializer2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VectorClockComparatorTest {

    private final VectorClockComparator comparator = new VectorClockComparator();
    private final KeyClockMap<String> clocks = new KeyClockMap<>(new Serializer2(), () -> "a");

    private static VectorClock clock(final long timestamp, final Object... entries) {
        final java.util.HashMap<String, Long> map = new java.util.HashMap<>();
        // Arguments come in pairs, so clock(10, "a", 2, "b", 1) gives entries a=2 and b=1 with
        // timestamp 10.
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], ((Number) entries[i + 1]).longValue());
        }
        return new VectorClock(map, timestamp);
    }

    private String compare(final VectorClock remote, final VectorClock local) {
        final List<String> seen = new ArrayList<>();
        // 500 is passed along with the key; the conflict case shows it becomes the merged clock's
        // timestamp.
        comparator.compare(remote, local, clocks, 500, "key", new VectorClockComparator.ConflictCallback() {
            @Override
            public void onOlder() {
                seen.add("older");
            }

            @Override
            public void onNewer() {
                seen.add("newer");
            }

            @Override
            public void onConflict() {
                seen.add("conflict");
            }
        });
        assertEquals(1, seen.size());
        return seen.get(0);
    }

    @Test
    void newer_older_and_same_changes() {
        final VectorClock local = clock(10, "a", 2, "b", 1);

        assertEquals("older", compare(clock(10, "a", 1, "b", 1), local));
        // A remote clock equal to the local one in both counters and time also counts as older,
        // and neither older case stores anything under "key".
        assertEquals("older", compare(clock(10, "a", 2, "b", 1), local));
        assertEquals(null, clocks.get("key"));

        assertEquals("newer", compare(clock(10, "a", 2, "b", 2), local));
        // A newer remote clock is stored under the key unchanged.
        assertEquals(clock(10, "a", 2, "b", 2), clocks.get("key"));

        // equal counters: the later time is the newer change
        assertEquals("newer", compare(clock(11, "a", 2, "b", 1), local));
        assertEquals("older", compare(clock(9, "a", 2, "b", 1), local));
    }

    @Test
    void concurrent_changes_conflict_and_store_the_merged_clock() {
        final VectorClock local = clock(10, "a", 2, "b", 1);

        // Remote a=1, b=3 against local a=2, b=1: each is ahead on one node, so neither is newer
        // and the result is a conflict.
        assertEquals("conflict", compare(clock(20, "a", 1, "b", 3), local));

        final VectorClock merged = clocks.get("key");
        // The merge keeps the larger counter per node, a = max(2, 1) = 2 and b = max(1, 3) = 3,
        // and takes the timestamp 500 passed to compare.
        assertEquals(Map.of("a", 2L, "b", 3L), merged.getEntries());
        assertEquals(500, merged.getTimestamp());
        // the local clock handed in is not changed
        assertEquals(clock(10, "a", 2, "b", 1), local);
        // dominates(local, merged) holds and the reverse does not; as in the tick case, the later
        // clock is the second argument.
        assertTrue(comparator.dominates(local, merged));
        assertFalse(comparator.dominates(merged, local));
    }

    @Test
    void counters_of_removed_nodes_are_not_compared() {
        final VectorClock local = clock(10, "a", 2, "gone", 5);
        final VectorClock remote = clock(10, "a", 3, "gone", 1);
        // Counting "gone", the remote clock is ahead on a (3 > 2) but behind on gone (1 < 5),
        // which is a conflict. After removeNode only a is compared, and 3 > 2 makes the remote
        // clock newer.
        assertEquals("conflict", compare(remote, local));

        comparator.removeNode("gone");
        assertEquals("newer", compare(remote, local));
    }

    @Test
    void tick_makes_a_clock_later_than_every_earlier_copy() {
        final VectorClock first = clocks.tick("key", 100);
        final VectorClock second = clocks.tick("key", 100);

        assertEquals(100, first.getTimestamp());
        // The second tick for the same key at time 100 gets 101, so it is strictly later than the
        // first even with an equal time passed in.
        assertEquals(101, second.getTimestamp());
        assertTrue(comparator.dominates(first, second));
        assertFalse(comparator.dominates(second, first));
    }
}
