/*
 * Gathers dashboard data from the cluster and holds the latest results for readers. Each time the
 * collector runs, it fetches every node's summary and attention entries over the channel, plus the
 * node data from the cache provider. It then merges the fetched entries into the shared entry list
 * and posts a DashboardUpdate event. The provider and the collector share the summary map, both
 * entry lists and the node-data map by reference, so a refresh shows up directly in the provider's
 * getters. The node-data map is locked on itself, both when it is replaced and when it is counted.
 */
package dashboard;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;
import annotations.Nullable;

import dashboard.attention.AttentionLogFactory;
import dashboard.attention.AttentionLogSource;

import app.config.ConfigReader;

import diagnostics.EventLog;

import events.DashboardUpdate;
import events.EventBus;

import controlcenter.executor.CallbackExecutorQualifier;

import mapper.NodeEntriesMapper;
import mapper.NodeSummaryMapper;

import model.AttentionEntry;
import summary.NodeSummary;

import app.license.NodeDataProvider;

import nodes.NodePage;

import qualifiers.Qualifier;

import channel.Channel2;

import app.node.NodeEntriesType;
import app.node.NodeSummaryType;

import scope.ClientScope;

import status.NodeStatus;

import statusprovider.NodeStatusProvider;

import app.dashboard.SummaryFactory;
import app.dashboard.SummaryProvider;

import util.Maps2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for fetching, configuring and
 * storing overview data.
 * <p>
 * The {@link Collector} returned by {@link #getCollector()} gathers the data of all nodes.
 */
@LazySingleton
public class DashboardProvider extends AbstractDashboardProvider implements DashboardDataSource {

    private static final Logger LOG2 = LoggerFactory.getLogger(DashboardProvider.class);

    private final @NotNull SummaryProvider overview;
    private final @NotNull AttentionLogSource attentionLog;
    private final @NotNull NodeStatusProvider nodeStatusProvider;
    /**
     * Built once in the constructor and reused on every refresh, so every run works on the same
     * shared maps and lists.
     */
    private final @NotNull Collector collector;

    /**
     * Keyed by node id and refilled wholesale by the collector. Every access here and in the
     * collector synchronizes on this map.
     */
    @VisibleForTesting
    final @NotNull Map<String, NodePage> nodeData;

    /**
     * The summary provider and attention log are created from their factories once here. The
     * collector gets references to the shared maps and lists, not copies.
     */
    @Inject
    public DashboardProvider(@CallbackExecutorQualifier final @NotNull ListeningScheduledExecutorService scheduledExecutorService, @Qualifier final @NotNull ClientScope nodeSource, final @NotNull Channel2 remoteFetcher, final @NotNull ConfigReader configReader, final @NotNull SummaryFactory summaryFactory, final @NotNull AttentionLogFactory attentionLogFactory, final @NotNull EventBus eventBus, final @NotNull NodeStatusProvider nodeStatusProvider, final @NotNull NodeDataProvider nodeDataProvider) {
        super(scheduledExecutorService, configReader, eventBus);
        this.overview = summaryFactory.create();
        this.attentionLog = attentionLogFactory.create();
        this.nodeStatusProvider = nodeStatusProvider;

        this.nodeData = new HashMap<>();
        collector = new DashboardCollector(nodeSummaries, entries, newEntries, nodeData, nodeSource, remoteFetcher, nodeDataProvider, eventBus, nodeStatusProvider);
    }

    @Override
    public @NotNull
    NodeStatus getNodeStatus() {
        return nodeStatusProvider.getStatus();
    }

    @Override
    public int getNodeCount() {
        // The lock matches the clear-then-putAll in collectNodeData, so a count never sees the map
        // half refilled.
        synchronized (nodeData) {
            return Maps2.count(nodeData);
        }
    }

    @Override
    public NodeSummary getSummary() {
        return overview.getDashboardMetrics();
    }

    @Override
    public List<AttentionEntry> getAttentionEntries() {
        return attentionLog.getEntries();
    }

    public Collector getCollector() {
        return collector;
    }

    /**
     * The scheduled task is the collector itself, so each run of the task is one call to
     * DashboardCollector.run().
     */
    @Override
    public Runnable getUpdateTask() {
        return getCollector();
    }


    /**
     * Runs one refresh at a time: collect() starts every fetch, and run() merges the entries and
     * announces the update once all of them are done.
     */
    @VisibleForTesting
    static class DashboardCollector extends AbstractDashboardCollector implements Collector, CollectionJob {

        private final Map<String, NodeSummary> nodeSummaries;
        private final ArrayList<AttentionEntry> entries;
        private final ArrayList<AttentionEntry> newEntries;
        private final @NotNull Map<String, NodePage> nodeData;
        private final ClientScope nodeSource;
        private final Channel2 remoteFetcher;
        private final @NotNull NodeDataProvider cacheProvider;
        private final EventBus eventBus;
        private final @NotNull NodeStatusProvider settings;

        /**
         * Read once at construction and re-read at the start of each collect(), so each refresh
         * uses the node set current at that moment.
         */
        private Set<String> nodeIds;


        DashboardCollector(final @NotNull Map<String, NodeSummary> nodeSummaries, final @NotNull ArrayList<AttentionEntry> entries, final @NotNull ArrayList<AttentionEntry> newEntries, final @NotNull Map<String, NodePage> nodeData, final @NotNull ClientScope nodeSource, final @NotNull Channel2 remoteFetcher, final @NotNull NodeDataProvider cacheProvider, final @NotNull EventBus eventBus, final @NotNull NodeStatusProvider settings) {
            this.nodeSummaries = nodeSummaries;
            this.entries = entries;
            this.newEntries = newEntries;
            this.nodeData = nodeData;
            this.nodeSource = nodeSource;
            this.remoteFetcher = remoteFetcher;
            this.cacheProvider = cacheProvider;
            this.eventBus = eventBus;
            this.settings = settings;
            nodeIds = nodeSource.getNodeIds();
        }

        /**
         * Starts a full collection and reacts only when the combined future completes.
         */
        @Override
        public void run() {
            Futures.addCallback(collect(), new FutureCallback<List<Void>>() {
                @Override
                public void onSuccess(final @Nullable List<Void> ignored) {
                    // The merge runs only after every fetch has succeeded. Without it, newEntries
                    // would never reach the shared entries list.
                    mergeEntries();

                    eventBus.post(DashboardUpdate.create());
                    EventLog.record("dashboard-updated");
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    // On failure, nothing is merged and no event is posted, so readers keep seeing
                    // the previous entries until a later run succeeds.
                    LOG2.debug("Collecting Dashboard information failed: ", t);
                }
            }, MoreExecutors.directExecutor());
        }

        /**
         * Starts two fetches per node plus one node-data fetch, for example seven futures for
         * three nodes. The result is a list with one null per future.
         */
        @Override
        public @NotNull
        ListenableFuture<List<Void>> collect() {
            // newEntries holds only this run's entries. Clearing it first keeps entries from
            // earlier runs out of the next merge.
            newEntries.clear();

            final List<ListenableFuture<Void>> futures = new ArrayList<>();

            nodeIds = nodeSource.getNodeIds();

            // Summaries for nodes that have left are dropped before fetching, so the map only ever
            // holds current node ids plus newly fetched ones.
            removeStaleNodes();

            for (final String nodeId : nodeIds) {
                futures.add(collectNodeSummary(nodeId));
                futures.add(collectEntries(nodeId));
            }

            // Collect the latest node data
            futures.add(collectNodeData());

            // Fails with the first failure once all futures are done. Futures.allAsList would log
            // each further failure, and a node that has just left fails all of its requests.
            return Futures.whenAllComplete(futures).call(() -> {
                // getDone never blocks here, because every future is already complete. It throws
                // for a failed future, and that failure fails the combined future.
                final List<Void> results = new ArrayList<>();
                for (final ListenableFuture<Void> future : futures) {
                    results.add(Futures.getDone(future));
                }
                return results;
            }, MoreExecutors.directExecutor());
        }

        /**
         * Any exception, including the null check's NullPointerException or one thrown while
         * sending, is turned into a failed future, so callers only ever see errors through the
         * future.
         */
        @Override
        public @NotNull
        ListenableFuture<NodeSummary> collectNode(final @NotNull String nodeId) {
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return fetchNodeSummary(nodeId);
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        /**
         * Same handling as collectNode, for the node's attention entries instead of its summary.
         */
        @Override
        public @NotNull
        ListenableFuture<List> collectNodeEntries(final @NotNull String nodeId) {
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return fetchNodeEntries(nodeId);
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        /**
         * Removes no longer existing nodes from {@link #nodeSummaries}
         */
        private void removeStaleNodes() {
            // Gathers the stale ids first and removes them afterwards, so the map is not changed
            // while its key set is being iterated.
            final ArrayList<String> toRemove = new ArrayList<>();

            for (String nodeId : nodeSummaries.keySet()) {
                if (!nodeIds.contains(nodeId)) {
                    toRemove.add(nodeId);
                }
            }

            for (String nodeId : toRemove) {
                nodeSummaries.remove(nodeId);
            }
        }

        /**
         * Collects the node data and replaces the content of {@link #nodeData} with it
         */
        private @NotNull
        ListenableFuture<Void> collectNodeData() {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(cacheProvider.getNodeData(), new FutureCallback<Map<String, NodePage>>() {
                @Override
                public void onSuccess(final @Nullable Map<String, NodePage> result) {
                    // A null result leaves the previous node data in place but still counts as
                    // success.
                    if (result == null) {
                        future.set(null);
                        return;
                    }

                    // The clear and the putAll happen under one lock, so getNodeCount sees either
                    // the old or the new contents.
                    synchronized (nodeData) {
                        nodeData.clear();
                        nodeData.putAll(result);
                    }
                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    // Passing the failure on makes the combined collection fail, so the run skips
                    // the merge.
                    future.setException(t);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        /**
         * Collects node summary and puts it into {@link #nodeSummaries}
         */
        private @NotNull
        ListenableFuture<Void> collectNodeSummary(final @NotNull String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(collectNode(nodeId), new FutureCallback<NodeSummary>() {
                @Override
                public void onSuccess(final @Nullable NodeSummary result) {
                    // A null summary keeps whatever summary was stored earlier for this node, and
                    // the fetch still counts as done.
                    if (result == null) {
                        future.set(null);
                        return;
                    }

                    // The put is keyed by the node's id, so a node's new summary overwrites its
                    // old one.
                    nodeSummaries.put(nodeId, result);
                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        /**
         * Collects the attention entries of the node and puts copies of them into {@link #newEntries}
         *
         * @see #mergeEntries()
         */
        private @NotNull
        ListenableFuture<Void> collectEntries(final @NotNull String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(collectNodeEntries(nodeId), new FutureCallback<List>() {
                @Override
                public void onSuccess(final @Nullable List results) {
                    if (results == null) {
                        future.set(null);
                        return;
                    }

                    // Callbacks for different nodes can finish on different threads, so adds to
                    // the shared list are locked.
                    synchronized (newEntries) {
                        for (final AttentionEntry result : (List<AttentionEntry>) results) {
                            // Each entry is copied, so later timestamp changes in mergeEntries act
                            // on these copies and not on the fetched objects.
                            newEntries.add(new AttentionEntry(result.getTimestamp(), result.getMessage(), result.getSeverity(), result.getType()));
                        }
                    }

                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        /**
         * Fetches the {@link NodeSummary} for the given node and maps it to the result.
         */
        private @NotNull
        ListenableFuture<NodeSummary> fetchNodeSummary(final @NotNull String nodeId) {
            return remoteFetcher.send(NodeSummaryType.INSTANCE, nodeId, NodeSummary.class).execute(new NodeSummaryMapper());
        }

        /**
         * Fetches the {@link NodeEntriesType} for the given node and maps it to the result.
         */
        private @NotNull
        ListenableFuture<List> fetchNodeEntries(final @NotNull String nodeId) {
            return remoteFetcher.send(NodeEntriesType.INSTANCE, nodeId, List.class).execute(new NodeEntriesMapper());
        }

        /**
         * Merge attention/warning entries from {@link #newEntries} with {@link #entries}
         * <p>
         * Entries in {@link #entries} that are no longer represented in {@link #newEntries}
         * are removed since they are obsolete; for the others the latest timestamp is kept.
         */
        private void mergeEntries() {
            // Example: entries [A ts 100, B ts 50] and newEntries [A ts 120, C ts 80]. B is
            // dropped, A keeps ts 120, and C is appended.
            final List<AttentionEntry> obsoleteEntries = new ArrayList<>();

            for (final AttentionEntry entry : entries) {
                if (!newEntries.contains(entry)) {
                    obsoleteEntries.add(entry);
                } else {
                    for (final AttentionEntry newEntry : newEntries) {
                        if (newEntry.equals(entry)) {
                            // Each new entry that equals() matches this one is compared, so the
                            // stored entry ends up with the highest timestamp among them.
                            entry.setTimestamp(Math.max(newEntry.getTimestamp(), entry.getTimestamp()));
                        }
                    }
                }
            }

            // Obsolete entries are collected during the loop and removed afterwards, so the list
            // is not changed while it is being iterated.
            entries.removeAll(obsoleteEntries);

            // Only entries not already present are added, so an entry reported again keeps its
            // stored object with its updated timestamp.
            for (final AttentionEntry entry : newEntries) {
                if (!entries.contains(entry)) {
                    entries.add(entry);
                }
            }

            // Warnings are added to the merged list, and the sort comes last, so the whole final
            // list, including anything this call adds, follows AttentionEntry's natural order.
            addWarnings(nodeSummaries, entries, settings.getStatus());
            Collections.sort(entries);
        }
    }
}
