/*
 * Boolean predicates over a map of cluster states: the map keys are ignored and only the values
 * are tested. Two leaf kinds compare every value against one fixed state by reference. The and/or
 * methods wrap two conditions into a tree that matches walks depth-first, with short-circuiting.
 */
package app.kind;

import annotations.NotNull;

import com.google.common.base.Preconditions;

import java.util.Map;

public abstract class MessageCondition {
    /**
     * Matches when every value in the map is this exact instance; an empty map matches.
     */
    public static MessageCondition allEqualTo(final ClusterState state) {
        return new AllEqualCondition(state);
    }

    /**
     * Matches when no value in the map is this instance. An empty map also matches, so for an
     * empty map this and allEqualTo of the same state both hold.
     */
    public static MessageCondition noneEqualTo(final ClusterState state) {
        return new NoneEqualCondition(state);
    }

    public abstract boolean matches(final Map<String, ClusterState> states);

    static class AllEqualCondition extends MessageCondition {
        private final ClusterState state;

        AllEqualCondition(final ClusterState state) {
            this.state = state;
        }

        @Override
        public boolean matches(final Map<String, ClusterState> states) {
            for (final ClusterState other : states.values()) {
                // Reference comparison, so an equal but distinct ClusterState object fails the
                // test.
                if (other != state) {
                    return false;
                }
            }
            return true;
        }
    }

    static class NoneEqualCondition extends MessageCondition {
        private final ClusterState state;

        NoneEqualCondition(final ClusterState state) {
            this.state = state;
        }

        @Override
        public boolean matches(final Map<String, ClusterState> states) {
            for (final ClusterState other : states.values()) {
                if (other == state) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The constructor rejects a null argument with NullPointerException. Chaining a.and(b).or(c)
     * builds ((a and b) or c).
     */
    public MessageCondition and(final MessageCondition other) {
        return new AndCondition(this, other);
    }

    public MessageCondition or(final MessageCondition other) {
        return new OrCondition(this, other);
    }

    static class AndCondition extends MessageCondition {
        private final MessageCondition left;
        private final MessageCondition right;

        public AndCondition(final @NotNull MessageCondition left, final @NotNull MessageCondition right) {
            this.left = Preconditions.checkNotNull(left, "Condition must not be null");
            this.right = Preconditions.checkNotNull(right, "Condition must not be null");
        }

        @Override
        public boolean matches(final Map<String, ClusterState> states) {
            // Short-circuits: right is not evaluated when left already fails.
            return left.matches(states) && right.matches(states);
        }
    }

    static class OrCondition extends MessageCondition {
        private final MessageCondition left;
        private final MessageCondition right;

        public OrCondition(final @NotNull MessageCondition left, final @NotNull MessageCondition right) {
            this.left = Preconditions.checkNotNull(left, "Condition must not be null");
            this.right = Preconditions.checkNotNull(right, "Condition must not be null");
        }

        @Override
        public boolean matches(final Map<String, ClusterState> states) {
            // Short-circuits: right is evaluated only when left fails.
            return left.matches(states) || right.matches(states);
        }
    }
}
