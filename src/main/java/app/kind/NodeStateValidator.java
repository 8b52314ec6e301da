/*
 * Decides whether a node may move from its current cluster state to a new one by dispatching on
 * the target state to a check of the current state. The targets MERGE_MINORITY, SHUTTING_DOWN and
 * UNKNOWN, and any constant not listed, are always allowed. Each check also allows current states
 * that it does not list.
 */
package app.kind;

import annotations.NotNull;

import javax.inject.Singleton;

@Singleton
public class NodeStateValidator {

    public boolean isTransitionAllowed(@NotNull final ClusterState currentState,
                                       @NotNull final ClusterState newState) {

        boolean ret = true;
        switch (newState) {
            case JOINING:
                ret = canJoin(currentState);
                break;
            case RUNNING:
                ret = canRun(currentState);
                break;
            case MERGING:
                ret = canMerge(currentState);
                break;
            case NOT_JOINED:
                ret = canBecomeNotJoined(currentState);
                break;
            case MERGE_MINORITY:
            case SHUTTING_DOWN:
            case UNKNOWN:
            default:
                break;
        }

        return ret;
    }

    /**
     * Merging is allowed only from MERGE_MINORITY, MERGING, SHUTTING_DOWN or an unlisted state, so
     * a move from RUNNING to MERGING is rejected.
     */
    private boolean canMerge(@NotNull final ClusterState currentState) {
        switch (currentState) {
            case NOT_JOINED:
            case JOINING:
            case RUNNING:
            case UNKNOWN:
                return false;
            case MERGE_MINORITY:
            case MERGING:
            case SHUTTING_DOWN:
            default:
                return true;
        }
    }

    /**
     * Running is refused from NOT_JOINED, MERGE_MINORITY and UNKNOWN; JOINING to RUNNING and
     * RUNNING to RUNNING both pass.
     */
    private boolean canRun(@NotNull final ClusterState currentState) {
        switch (currentState) {
            case NOT_JOINED:
            case MERGE_MINORITY:
            case UNKNOWN:
                return false;
            case JOINING:
            case MERGING:
            case SHUTTING_DOWN:
            case RUNNING:
            default:
                return true;
        }
    }

    /**
     * Joining is refused from RUNNING, MERGE_MINORITY, MERGING and UNKNOWN, so among the listed
     * states only NOT_JOINED, JOINING and SHUTTING_DOWN pass.
     */
    private boolean canJoin(@NotNull final ClusterState currentState) {
        switch (currentState) {
            case RUNNING:
            case MERGE_MINORITY:
            case MERGING:
            case UNKNOWN:
                return false;
            case NOT_JOINED:
            case JOINING:
            case SHUTTING_DOWN:
            default:
                return true;
        }
    }

    /**
     * Returning to NOT_JOINED is refused while the node is JOINING, RUNNING, MERGE_MINORITY or
     * MERGING.
     */
    private boolean canBecomeNotJoined(@NotNull final ClusterState currentState) {
        switch (currentState) {
            case JOINING:
            case RUNNING:
            case MERGE_MINORITY:
            case MERGING:
                return false;
            case NOT_JOINED:
            case SHUTTING_DOWN:
            case UNKNOWN:
            default:
                return true;
        }
    }
}
