/*
 * Shutdown hook that stops a scheduled executor supplied by its creator: run calls shutdownNow,
 * which interrupts running tasks and drops queued ones. It runs synchronously with high priority.
 */
package app.throttle;

import shutdown.ShutdownHook;

import java.util.concurrent.ScheduledExecutorService;

import annotations.NotNull;

/**
 * Shuts down the global traffic shaper's scheduled executor.
 */
public class TrafficShaperShutdownHook extends ShutdownHook {

    private final ScheduledExecutorService executor;

    public TrafficShaperShutdownHook(final ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public @NotNull String name() {
        return "Global Traffic Shaper Executor Shutdown Hook";
    }

    @Override
    public @NotNull Priority priority() {
        return Priority.HIGH;
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    /**
     * Shuts down the scheduled executor immediately.
     */
    @Override
    public void run() {
        this.executor.shutdownNow();
    }
}
