/*
 * Holds a paging position: a map from integer bucket to a key string, and a set of buckets.
 * SubscriptionStore's fetchSubscriptions and fetchSubscriptionsByKey take one as their cursor
 * argument.
 */
package app.binding;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class ChunkCursor {

    @annotations.NotNull
    private final Map<Integer, String> lastKeys;
    @annotations.NotNull
    private final Set<Integer> finishedBuckets;

    /**
     * Both collections are Guava immutable empties, so a cursor made here rejects any put or add
     * made through its getters.
     */
    public ChunkCursor() {
        this.lastKeys = ImmutableMap.of();
        this.finishedBuckets = ImmutableSet.of();
    }

    /**
     * Keeps the caller's collections as given without copying, so later changes the caller makes
     * to them show through the getters.
     */
    public ChunkCursor(@annotations.NotNull final Map<Integer, String> lastKeys,
                       @annotations.NotNull final Set<Integer> finishedBuckets) {
        this.lastKeys = lastKeys;
        this.finishedBuckets = finishedBuckets;
    }

    @annotations.NotNull
    public Map<Integer, String> getLastKeys() {
        return lastKeys;
    }

    @annotations.NotNull
    public Set<Integer> getFinishedBuckets() {
        return finishedBuckets;
    }

    @Override
    public String toString() {
        return "ChunkCursor{" +
                "lastKeys=" + lastKeys +
                ", finishedBuckets=" + finishedBuckets +
                '}';
    }
}
