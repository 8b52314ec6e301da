package scope;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Ownership of keys: a consistent-hash ring over the nodes that are open in it. The owner of a key
 * is the first node on the ring at or after the key's hash; its replicas are the next distinct
 * nodes after the owner. Each node stands on the ring at {@link #POINTS_PER_NODE} points, so keys
 * spread evenly and a node that joins or leaves moves only its own share of them. A lone node owns
 * every key.
 */
public class ClientScope {

    static final int POINTS_PER_NODE = 64;
    private static final HashFunction HASH = Hashing.murmur3_32_fixed();

    private final Set<String> nodes = new LinkedHashSet<>();
    private volatile NavigableMap<Integer, String> ring = new TreeMap<>();

    public ClientScope(final Collection<String> nodeIds) {
        nodes.addAll(nodeIds);
        rebuild();
    }

    /**
     * Puts the node on the ring.
     */
    public synchronized void open(final String nodeId) {
        if (nodes.add(nodeId)) {
            rebuild();
        }
    }

    /**
     * Takes the node off the ring.
     */
    public synchronized void close(final String nodeId) {
        if (nodes.remove(nodeId)) {
            rebuild();
        }
    }

    public void add(final String nodeId) {
        open(nodeId);
    }

    public void remove(final String nodeId) {
        close(nodeId);
    }

    public synchronized ImmutableSet<String> getNodeIds() {
        return ImmutableSet.copyOf(nodes);
    }

    /**
     * The node that owns the key, or null while no node is open.
     */
    public String getOwner(final String key) {
        final NavigableMap<Integer, String> current = ring;
        if (current.isEmpty()) {
            return null;
        }
        final Map.Entry<Integer, String> entry = current.ceilingEntry(hash(key));
        return entry != null ? entry.getValue() : current.firstEntry().getValue();
    }

    /**
     * Up to count nodes that follow the owner on the ring, the owner not included.
     */
    public ImmutableSet<String> getReplicas(final String key, final int count) {
        final NavigableMap<Integer, String> current = ring;
        final String owner = getOwner(key);
        if (owner == null || count <= 0) {
            return ImmutableSet.of();
        }
        final Set<String> replicas = new LinkedHashSet<>();
        final int start = hash(key);
        for (final String node : concat(current.tailMap(start, true), current.headMap(start, false))) {
            if (replicas.size() == count) {
                break;
            }
            if (!node.equals(owner)) {
                replicas.add(node);
            }
        }
        return ImmutableSet.copyOf(replicas);
    }

    public String getOwningNode(final String key) {
        return getOwner(key);
    }

    public String getResponsibleNode(final String key) {
        return getOwner(key);
    }

    public String resolveNode(final String key) {
        return getOwner(key);
    }

    public String normalize(final String key) {
        return getOwner(key);
    }

    public String resolveOwner(final String key, final boolean ignored) {
        return getOwner(key);
    }

    private static Iterable<String> concat(final NavigableMap<Integer, String> first, final NavigableMap<Integer, String> second) {
        final java.util.List<String> all = new java.util.ArrayList<>(first.values());
        all.addAll(second.values());
        return all;
    }

    private void rebuild() {
        final NavigableMap<Integer, String> next = new TreeMap<>();
        for (final String node : nodes) {
            for (int i = 0; i < POINTS_PER_NODE; i++) {
                next.putIfAbsent(hash(node + "#" + i), node);
            }
        }
        ring = next;
    }

    private static int hash(final String value) {
        return HASH.hashString(value, StandardCharsets.UTF_8).asInt();
    }
}
