package app.kind;

import annotations.Nullable3;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Per-node string values and timestamps, keyed by node id.
 */
public interface NodeStateStore
{
    void removeNode(@annotations.NotNull3 String id);

    void addNode(@annotations.NotNull3 String id);

    // Set methods
    void putValue(@annotations.NotNull3 String id, @annotations.NotNull3 String value);

    /**
     * This one method keys by address rather than id.
     */
    void putTimestamp(@annotations.NotNull3 final String address, @annotations.NotNull3 final Long timestamp);

    // Get methods
    @annotations.NotNull3
    ListenableFuture<String> fetchValue(@annotations.NotNull3 String id);

    @annotations.NotNull3
    ListenableFuture<String> fetchValueAsync(@annotations.NotNull3 String id, @annotations.NotNull3 Executor executor);

    /**
     * Returns null when no timestamp is held for the id, so callers must handle that case.
     */
    @Nullable3
    Long getTimestamp(@annotations.NotNull3 String id);

    @Nullable3
    Long getLastTimestamp(@annotations.NotNull3 String id);

    /**
     * The returned map cannot be modified by the caller; changes go through the put and remove
     * methods.
     */
    @annotations.NotNull3
    ImmutableMap<String, String> getValues();

    @annotations.NotNull3
    ImmutableMap<String, Long> getTimestamps();

    boolean containsKey(@annotations.NotNull3 String id);

    boolean isActive(@annotations.NotNull3 String id);

    int compareValues(@annotations.NotNull3 String id, @annotations.NotNull3 String value);

    @annotations.NotNull3
    ListenableFuture<Integer> compareValuesAsync(@annotations.NotNull3 String id, @annotations.NotNull3 String value);

    /**
     * The caller's executor decides where the comparison runs.
     */
    @annotations.NotNull3
    ListenableFuture<Integer> compareValuesOn(@annotations.NotNull3 String id, @annotations.NotNull3 String value,
            @annotations.NotNull3 Executor executor);

    @annotations.NotNull3
    ListenableFuture<Boolean> isReadyAsync(@annotations.NotNull3 String id);

    @annotations.NotNull3
    ListenableFuture<Boolean> isDrainedAsync(@annotations.NotNull3 String id);

    @annotations.NotNull3
    String describeNode(@annotations.NotNull3 String id);

    boolean matchesValue(@annotations.NotNull3 String id, @annotations.NotNull3 String other);
}
