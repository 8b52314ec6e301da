package app.kind;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The version each known node runs (its value) and the timestamps reported for nodes (the time a
 * node left the cluster, or a time another node sent). The values are exchanged with a joining
 * node; {@link #compareValues} and {@link #isReadyAsync} compare
 * versions part by part ("4.2.10" is above "4.2.9").
 */
@LazySingleton
public class LocalNodeStateStore implements NodeStateStore {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    @Override
    public void removeNode(@NotNull final String id) {
        values.remove(id);
        timestamps.remove(id);
    }

    /**
     * The node is in the cluster (again): a time it left at is forgotten.
     */
    @Override
    public void addNode(@NotNull final String id) {
        timestamps.remove(id);
    }

    @Override
    public void putValue(@NotNull final String id, @NotNull final String value) {
        values.put(id, value);
    }

    @Override
    public void putTimestamp(@NotNull final String address, @NotNull final Long timestamp) {
        timestamps.put(address, timestamp);
    }

    @Override
    public @NotNull ListenableFuture<String> fetchValue(@NotNull final String id) {
        return Futures.immediateFuture(values.get(id));
    }

    @Override
    public @NotNull ListenableFuture<String> fetchValueAsync(@NotNull final String id, @NotNull final Executor executor) {
        return run(() -> values.get(id), executor);
    }

    @Override
    public @Nullable Long getTimestamp(@NotNull final String id) {
        return timestamps.get(id);
    }

    @Override
    public @Nullable Long getLastTimestamp(@NotNull final String id) {
        return timestamps.get(id);
    }

    @Override
    public @NotNull ImmutableMap<String, String> getValues() {
        return ImmutableMap.copyOf(values);
    }

    @Override
    public @NotNull ImmutableMap<String, Long> getTimestamps() {
        return ImmutableMap.copyOf(timestamps);
    }

    @Override
    public boolean containsKey(@NotNull final String id) {
        return values.containsKey(id);
    }

    @Override
    public boolean isActive(@NotNull final String id) {
        return values.containsKey(id) || timestamps.containsKey(id);
    }

    /**
     * Negative if the node runs a version below the given one (or its version is unknown), zero if
     * equal, positive if above.
     */
    @Override
    public int compareValues(@NotNull final String id, @NotNull final String value) {
        final String known = values.get(id);
        return known == null ? -1 : compareVersions(known, value);
    }

    @Override
    public @NotNull ListenableFuture<Integer> compareValuesAsync(@NotNull final String id, @NotNull final String value) {
        return Futures.immediateFuture(compareValues(id, value));
    }

    @Override
    public @NotNull ListenableFuture<Integer> compareValuesOn(@NotNull final String id, @NotNull final String value,
                                                               @NotNull final Executor executor) {
        return run(() -> compareValues(id, value), executor);
    }

    /**
     * True if some known node runs a version below the given one. The callers read a true answer
     * as "a node is too old", so the answer keeps that sense despite the method's name.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> isReadyAsync(@NotNull final String id) {
        return Futures.immediateFuture(anyBelow(id));
    }

    /**
     * Same answer as {@link #isReadyAsync}: true if some known node runs a version below the given
     * one.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> isDrainedAsync(@NotNull final String id) {
        return Futures.immediateFuture(anyBelow(id));
    }

    @Override
    public @NotNull String describeNode(@NotNull final String id) {
        final String value = values.get(id);
        return value == null ? id : id + " (" + value + ")";
    }

    @Override
    public boolean matchesValue(@NotNull final String id, @NotNull final String other) {
        return other.equals(values.get(id));
    }

    private boolean anyBelow(final String version) {
        for (final String known : values.values()) {
            if (compareVersions(known, version) < 0) {
                return true;
            }
        }
        return false;
    }

    static int compareVersions(final String first, final String second) {
        final String[] a = first.split("[.-]");
        final String[] b = second.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? number(a[i]) : 0;
            final int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(final String part) {
        try {
            return Integer.parseInt(part);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static <T> ListenableFuture<T> run(final Callable<T> task, final Executor executor) {
        final ListenableFutureTask<T> future = ListenableFutureTask.create(task);
        executor.execute(future);
        return future;
    }
}
