package buckets;

import clock.VectorClock;
import com.google.common.collect.ImmutableSet;
import storage.Serializer2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The vector clock of each key a replicated store holds on this node. A clock handed in with
 * {@link #put} is stored as a copy of its own (written and read back with the serializer), so a
 * clock that came with a request does not change with it. The clocks handed out are the stored
 * ones; callers change them inside the key's bucket task.
 *
 * @param <K> the key type
 */
public class KeyClockMap<K> {

    private final Serializer2 serializer;
    private final Map<K, VectorClock> clocks = new ConcurrentHashMap<>();
    private final Supplier<String> localNode;

    public KeyClockMap(final Serializer2 serializer) {
        this(serializer, null);
    }

    /**
     * A map whose {@link #tick} counts the change for the node the supplier names (this node).
     */
    public KeyClockMap(final Serializer2 serializer, final Supplier<String> localNode) {
        this.serializer = serializer;
        this.localNode = localNode;
    }

    /**
     * The key's clock, or null if the key has none.
     */
    public VectorClock get(final K key) {
        return clocks.get(key);
    }

    /**
     * The key's clock, or a new empty clock (not stored) if the key has none.
     */
    public VectorClock find(final K key) {
        final VectorClock clock = clocks.get(key);
        return clock != null ? clock : new VectorClock();
    }

    /**
     * The key's clock; an empty one is stored first if the key has none.
     */
    public VectorClock getOrCreate(final K key) {
        return clocks.computeIfAbsent(key, k -> new VectorClock());
    }

    /**
     * The key's clock; if the key has none, one with the node on it is stored first.
     */
    public VectorClock getOrCreate(final K key, final String nodeId) {
        return clocks.computeIfAbsent(key, k -> {
            final VectorClock clock = new VectorClock();
            clock.increment(nodeId);
            return clock;
        });
    }

    public void put(final K key, final VectorClock clock) {
        clocks.put(key, serializer.deserialize(serializer.serialize(clock)));
    }

    public void remove(final K key) {
        clocks.remove(key);
    }

    public ImmutableSet<K> keys() {
        return ImmutableSet.copyOf(clocks.keySet());
    }

    /**
     * Counts one more change by the node on the key's clock.
     */
    public void increment(final K key, final String nodeId) {
        getOrCreate(key).increment(nodeId);
    }

    /**
     * Like {@link #increment}; returns a copy of the clock after the change.
     */
    public VectorClock incrementAndGet(final K key, final String nodeId) {
        final VectorClock clock = getOrCreate(key);
        clock.increment(nodeId);
        return clock.copy();
    }

    /**
     * Counts one more change by this node on the key's clock (so a copy changed elsewhere meanwhile
     * is concurrent with it, not older) and moves it to the given time, at least one past its last
     * one; returns a copy of it.
     */
    public VectorClock tick(final K key, final long now) {
        final VectorClock clock = getOrCreate(key);
        clock.increment(localNode.get());
        clock.setTimestamp(Math.max(now, clock.getTimestamp() + 1));
        return clock.copy();
    }
}
