/*
 * Holds the dashboard state that subclasses fill in: a concurrent map of node summaries and lists
 * of attention entries. Once injection finishes, the subclass's update task is scheduled on the
 * given executor. Readers only ever get snapshots through the getters, never the live collections.
 */
package dashboard;

import annotations.NotNull;

import app.config.ConfigDefaults;
import app.config.ConfigReader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import events.EventBus;

import model.AttentionEntry;

import summary.NodeSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

/**
 * Keeps the dashboard figures of all nodes: the summary per node and the merged attention entries.
 * After injection {@link #getUpdateTask()} runs every {@code control-center.dashboard.tab.plot_interval}
 * milliseconds.
 */
public abstract class AbstractDashboardProvider {

    /**
     * Concurrent, so the update task can write to it while UI threads copy it in getNodeSummaries.
     */
    protected final @NotNull Map<String, NodeSummary> nodeSummaries = new ConcurrentHashMap<>();
    protected final @NotNull ArrayList<AttentionEntry> entries = new ArrayList<>();
    protected final @NotNull ArrayList<AttentionEntry> newEntries = new ArrayList<>();

    private final @NotNull ListeningScheduledExecutorService scheduledExecutorService;
    private final @NotNull ConfigReader configReader;
    private final @NotNull EventBus eventBus;

    protected AbstractDashboardProvider(
            final @NotNull ListeningScheduledExecutorService scheduledExecutorService,
            final @NotNull ConfigReader configReader,
            final @NotNull EventBus eventBus) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.configReader = configReader;
        this.eventBus = eventBus;
    }

    /**
     * Called once, by startUpdates; that same Runnable then runs on every tick.
     */
    public abstract Runnable getUpdateTask();

    @PostConstruct
    public void startUpdates() {
        // The first update runs at once because the initial delay is 0. Each later update starts
        // this many milliseconds after the previous one finishes, since this is a fixed delay
        // rather than a fixed rate.
        final long interval = configReader.getLong(ConfigDefaults.CONTROL_CENTER_DASHBOARD_TAB_PLOT_INTERVAL);
        final Runnable task = getUpdateTask();
        scheduledExecutorService.scheduleWithFixedDelay(task, 0, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * The latest summary of every node, by node id.
     */
    public @NotNull Map<String, NodeSummary> getNodeSummaries() {
        // An immutable snapshot, so later updates do not change what the caller holds.
        return ImmutableMap.copyOf(nodeSummaries);
    }

    /**
     * The merged attention entries of all nodes, newest first.
     */
    public @NotNull List<AttentionEntry> getEntries() {
        // Copied too, so the caller keeps a list that the update task does not touch afterwards.
        return ImmutableList.copyOf(entries);
    }
}
