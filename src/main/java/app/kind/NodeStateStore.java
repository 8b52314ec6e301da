/*
 * Declares a store keyed by string id that holds a string value and Long timestamps per node.
 * Values can be read directly or through futures, and compared directly or through futures. Both
 * maps can be read as immutable snapshots.
 */
package app.kind;

import annotations.Nullable;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public interface NodeStateStore
{
    void removeNode(@annotations.NotNull String id);

    void addNode(@annotations.NotNull String id);

    // Set methods
    void putValue(@annotations.NotNull String id, @annotations.NotNull String value);

    /**
     * The key parameter is named address here, while every other method calls it id.
     */
    void putTimestamp(@annotations.NotNull final String address, @annotations.NotNull final Long timestamp);

    // Get methods
    @annotations.NotNull
    ListenableFuture<String> fetchValue(@annotations.NotNull String id);

    /**
     * Takes the Executor from the caller, which fetchValue does not. compareValuesOn pairs with
     * compareValuesAsync in the same way.
     */
    @annotations.NotNull
    ListenableFuture<String> fetchValueAsync(@annotations.NotNull String id, @annotations.NotNull Executor executor);

    /**
     * Both timestamp getters are nullable, so check the result before unboxing it to a long.
     */
    @Nullable
    Long getTimestamp(@annotations.NotNull String id);

    @Nullable
    Long getLastTimestamp(@annotations.NotNull String id);

    /**
     * Both snapshot getters return ImmutableMap, so callers cannot change the store through the
     * returned maps.
     */
    @annotations.NotNull
    ImmutableMap<String, String> getValues();

    @annotations.NotNull
    ImmutableMap<String, Long> getTimestamps();

    boolean containsKey(@annotations.NotNull String id);

    boolean isActive(@annotations.NotNull String id);

    /**
     * Returns a plain int. The async variants return the same result as a future of Integer.
     */
    int compareValues(@annotations.NotNull String id, @annotations.NotNull String value);

    @annotations.NotNull
    ListenableFuture<Integer> compareValuesAsync(@annotations.NotNull String id, @annotations.NotNull String value);

    @annotations.NotNull
    ListenableFuture<Integer> compareValuesOn(@annotations.NotNull String id, @annotations.NotNull String value,
            @annotations.NotNull Executor executor);

    @annotations.NotNull
    ListenableFuture<Boolean> isReadyAsync(@annotations.NotNull String id);

    @annotations.NotNull
    ListenableFuture<Boolean> isDrainedAsync(@annotations.NotNull String id);

    @annotations.NotNull
    String describeNode(@annotations.NotNull String id);

    boolean matchesValue(@annotations.NotNull String id, @annotations.NotNull String other);
}
