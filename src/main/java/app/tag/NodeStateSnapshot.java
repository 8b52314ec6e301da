package app.tag;

import com.google.common.collect.ImmutableMap;

/**
 * The per-node values (node versions) and timestamps one node holds, as sent to a node that is not
 * yet joined.
 */
public class NodeStateSnapshot implements ClusterMessage {

    private final ImmutableMap<String, String> values;
    private final ImmutableMap<String, Long> timestamps;

    public NodeStateSnapshot(final ImmutableMap<String, String> values, final ImmutableMap<String, Long> timestamps) {
        this.values = values;
        this.timestamps = timestamps;
    }

    public ImmutableMap<String, String> getValues() {
        return values;
    }

    public ImmutableMap<String, Long> getTimestamps() {
        return timestamps;
    }
}
