package vectorclock;

import buckets.KeyClockMap;
import clock.VectorClock;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orders two vector clocks of one key. A clock is before another if none of its counters is
 * higher; with equal counters the earlier timestamp is before. Clocks with a higher counter on
 * each side are in conflict. Counters of nodes removed with {@link #removeNode} are not compared.
 */
@LazySingleton
public class VectorClockComparator {

    /**
     * How a change that came with a clock relates to the local clock of its key.
     */
    public interface ConflictCallback {
        /**
         * The change is older than (or the same as) the local state; it is dropped. Nothing to do
         * unless overridden.
         */
        default void onOlder() {
        }

        /**
         * The change follows the local state; its clock has been stored.
         */
        void onNewer();

        /**
         * The change and the local state are concurrent; the merged clock has been stored.
         */
        void onConflict();
    }

    enum Order {
        BEFORE, EQUAL, AFTER, CONFLICT
    }

    private final Set<String> removedNodes = ConcurrentHashMap.newKeySet();

    /**
     * True if the first clock is before or the same as the second, i.e. the second has seen every
     * change the first has. A null clock counts as empty.
     */
    public boolean dominates(final VectorClock before, final VectorClock after) {
        final Order order = order(before, after);
        return order == Order.BEFORE || order == Order.EQUAL;
    }

    /**
     * Compares the remote clock with the local one, stores the clock the key has afterwards (the
     * remote one if newer, both merged at the given time if in conflict) and tells the callback.
     */
    public <K> void compare(final VectorClock remote, final VectorClock local, final KeyClockMap<K> clocks,
                            final long now, final K key, final ConflictCallback callback) {
        switch (order(remote, local)) {
            case BEFORE:
            case EQUAL:
                callback.onOlder();
                break;
            case AFTER:
                clocks.put(key, remote);
                callback.onNewer();
                break;
            default:
                final VectorClock merged = local.copy();
                merged.merge(remote);
                merged.setTimestamp(Math.max(merged.getTimestamp(), now));
                clocks.put(key, merged);
                callback.onConflict();
        }
    }

    /**
     * The node's counters are left out of every later comparison.
     */
    public void removeNode(final String nodeId) {
        removedNodes.add(nodeId);
    }

    Order order(final VectorClock first, final VectorClock second) {
        final Map<String, Long> a = first == null ? Map.of() : first.getEntries();
        final Map<String, Long> b = second == null ? Map.of() : second.getEntries();
        boolean firstHigher = false;
        boolean secondHigher = false;
        final Set<String> nodes = new java.util.HashSet<>(a.keySet());
        nodes.addAll(b.keySet());
        for (final String node : nodes) {
            if (removedNodes.contains(node)) {
                continue;
            }
            final long countA = a.getOrDefault(node, 0L);
            final long countB = b.getOrDefault(node, 0L);
            if (countA > countB) {
                firstHigher = true;
            } else if (countB > countA) {
                secondHigher = true;
            }
        }
        if (firstHigher && secondHigher) {
            return Order.CONFLICT;
        }
        if (firstHigher) {
            return Order.AFTER;
        }
        if (secondHigher) {
            return Order.BEFORE;
        }
        final long timeA = first == null ? 0 : first.getTimestamp();
        final long timeB = second == null ? 0 : second.getTimestamp();
        return timeA < timeB ? Order.BEFORE : timeA > timeB ? Order.AFTER : Order.EQUAL;
    }
}
