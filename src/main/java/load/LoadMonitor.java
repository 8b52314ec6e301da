/*
 * Subclasses supply sample and name. The first addListener starts one daemon thread that runs
 * check every second, after a one-second delay. check maps the sample to a LoadLevel and notifies
 * every listener only when the level differs from the stored one. The level starts at NONE, so an
 * idle resource never triggers a notification.
 */
package load;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import annotations.NotNull;

/**
 * Samples the used fraction of one resource every second and tells its listeners when the load
 * level changes.
 */
public abstract class LoadMonitor {

    /**
     * Copy-on-write, so check can iterate on the monitor thread while addListener adds from
     * another.
     */
    private final @NotNull List<Consumer<LoadLevel>> listeners = new CopyOnWriteArrayList<>();
    private volatile @NotNull LoadLevel level = LoadLevel.NONE;
    private ScheduledExecutorService executor;

    /**
     * @return the used fraction of the resource, 0..1
     */
    protected abstract double sample();

    protected abstract @NotNull String name();

    public synchronized void addListener(final @NotNull Consumer<LoadLevel> listener) {
        listeners.add(listener);
        // synchronized together with this null check means only the first call creates the
        // executor. Later listeners join the running schedule and hear nothing until the next
        // change.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread thread = new Thread(r, name() + "-load-monitor");
                thread.setDaemon(true);
                return thread;
            });
            // Under scheduleAtFixedRate, an exception thrown from check stops all later runs.
            executor.scheduleAtFixedRate(this::check, 1, 1, TimeUnit.SECONDS);
        }
    }

    void check() {
        // For example, a sample of 0.9 gives MEDIUM, and listeners fire only if the stored level
        // is not already MEDIUM.
        final LoadLevel current = LoadLevel.of(sample());
        if (current != level) {
            level = current;
            for (final Consumer<LoadLevel> listener : listeners) {
                listener.accept(current);
            }
        }
    }

    public @NotNull LoadLevel getLevel() {
        return level;
    }
}
