package app.tag;

import com.google.common.collect.ImmutableMap;

/**
 * Synchronizes the node values and timestamps with a node that asks to join; the node answers with
 * its cluster properties so the sender can check that both are configured alike.
 */
public class ClusterSyncRequest extends NodeStateSnapshot {

    public ClusterSyncRequest(final ImmutableMap<String, String> values, final ImmutableMap<String, Long> timestamps) {
        super(values, timestamps);
    }
}
