/*
 * Checks the cluster-state transition rules in NodeStateValidator. A node may enter RUNNING only
 * from JOINING or MERGING. A RUNNING node reaches MERGING only by way of MERGE_MINORITY.
 */
package app.kind;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeStateValidatorTest {

    /**
     * isTransitionAllowed takes the current state first and the target state second.
     */
    private final NodeStateValidator validator = new NodeStateValidator();

    @Test
    void a_node_runs_only_after_joining_or_merging() {
        assertFalse(validator.isTransitionAllowed(ClusterState.NOT_JOINED, ClusterState.RUNNING));
        assertFalse(validator.isTransitionAllowed(ClusterState.MERGE_MINORITY, ClusterState.RUNNING));
        assertTrue(validator.isTransitionAllowed(ClusterState.JOINING, ClusterState.RUNNING));
        assertTrue(validator.isTransitionAllowed(ClusterState.MERGING, ClusterState.RUNNING));
    }

    @Test
    void a_running_node_neither_joins_nor_merges_without_the_minority_step() {
        assertFalse(validator.isTransitionAllowed(ClusterState.RUNNING, ClusterState.JOINING));
        assertFalse(validator.isTransitionAllowed(ClusterState.RUNNING, ClusterState.MERGING));
        // Together with the next line this gives the path from RUNNING back to MERGING: RUNNING to
        // MERGE_MINORITY, then MERGE_MINORITY to MERGING.
        assertTrue(validator.isTransitionAllowed(ClusterState.RUNNING, ClusterState.MERGE_MINORITY));
        assertTrue(validator.isTransitionAllowed(ClusterState.MERGE_MINORITY, ClusterState.MERGING));
    }
}
