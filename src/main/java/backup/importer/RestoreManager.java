/*
 * Runs a restore of a zipped backup across the cluster and tracks its lifecycle state. restore
 * first awaits a readiness check against MIN_VERSION, then broadcasts a prerequisite query. Only
 * if no response reports FAILED_PREREQUISITES does restoreFile hand the archive's .xml entries to
 * FileImportTask jobs on a bounded pool. The outcome is broadcast as an ImportStatusMessage before
 * the caller's future completes. checkPrerequisites returns the same Outcome type that broadcast
 * collects: it tests local gauges and registers a ClusterStateListener that calls finish if the
 * backup's node drops out. The running, restoring and aborted flags and the six shared counters
 * are the state these paths share, and finish clears them.
 */
package backup.importer;

import events.EventBus;
import backup.event.ImportResultEvent;
import backup.event.ImportStartedEvent;
import errors.ErrorReporter;
import app.config.ConfigurationProvider;
import app.export.ExportQuery;
import app.export.ImportStatusMessage;
import app.export.PrerequisiteResult;
import app.export.PrerequisiteResult.Outcome;
import app.kind.ClusterState;
import app.kind.ClusterStateCallback;
import app.kind.ClusterStateNotifier;
import app.kind.NodeStateStore;
import app.response.ClassToken;
import cluster.channel.ClusterChannel;
import registry.ChannelRegistry;
import annotations.NotNull;
import annotations.Nullable;
import metrics.MetricNames;
import metrics.MetricsHolder;
import futures.FutureUtils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.util.concurrent.Futures.immediateFuture;

public class RestoreManager implements ImportListener {

    static final Logger logger = LoggerFactory.getLogger(RestoreManager.class);
    /**
     * Keys of the counters map; each name indexes one of the six AtomicLong fields declared below.
     */
    static final String RETAINED_COUNTER = "Retained Counter";
    static final String CLIENT_COUNTER = "Client Counter";
    static final String CLIENT_QUEUE_COUNTER = "Client Queue Counter";
    static final String SUBSCRIPTION_COUNTER = "Subscription Counter";
    static final String ATTRIBUTE_COUNTER = "Attribute Counter";
    static final String SHARED_QUEUE_COUNTER = "Shared Queue Counter";
    private static final String MIN_VERSION = "4.2.0";

    @NotNull
    private final ConfigurationProvider settings;
    @NotNull
    private final BackupImporter backupSource;
    /**
     * Polled by restoreFile's entry loop and handed to every FileImportTask; restore clears it and
     * setAborted writes it.
     */
    @NotNull
    private final AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Guards restore against concurrent runs via compareAndSet; checkPrerequisites also sets it,
     * and only finish or setImportInProgress(false) clear it, not the completion of restore's
     * future.
     */
    @VisibleForTesting
    @NotNull
    final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set when restore starts a run and cleared only by finish.
     */
    @NotNull
    private final AtomicBoolean restoring = new AtomicBoolean(false);
    /**
     * Holds the ClusterStateListener registered by checkPrerequisites so that finish can remove
     * that same instance.
     */
    @NotNull
    private final AtomicReference<ClusterStateListener> listener = new AtomicReference<>();

    @NotNull
    private final EventBus eventBus;
    @NotNull
    final ClusterChannel persistenceService;
    @NotNull
    private final NodeStateStore clusterService;
    @NotNull
    private final ImportState importState;
    @NotNull
    private final ChannelRegistry queueMonitor;
    @NotNull
    private final MetricsHolder metricRegistry;
    @NotNull
    private final ClusterStateNotifier listenerRegistry;

    /**
     * Name-to-counter view over the six AtomicLong fields, filled once in the constructor and
     * passed whole to every FileImportTask; resetCounters and hasNoImportedData iterate it, while
     * restoreFile's debug logs read the fields directly.
     */
    private final Map<String, AtomicLong> counters;
    private final AtomicLong retainedCounter = new AtomicLong();
    private final AtomicLong clientCounter = new AtomicLong();
    private final AtomicLong clientQueueCounter = new AtomicLong();
    private final AtomicLong subscriptionCounter = new AtomicLong();
    private final AtomicLong attributeCounter = new AtomicLong();
    private final AtomicLong sharedQueueCounter = new AtomicLong();

    @Inject
    public RestoreManager(
            @NotNull final ConfigurationProvider settings,
            @NotNull final BackupImporter backupSource,
            @NotNull final EventBus eventBus,
            @NotNull final ClusterChannel persistenceService,
            @NotNull final NodeStateStore clusterService,
            @NotNull final ImportState importState,
            @NotNull final ChannelRegistry queueMonitor,
            @NotNull final MetricsHolder metricRegistry,
            @NotNull final ClusterStateNotifier listenerRegistry) {

        this.settings = settings;
        this.backupSource = backupSource;
        this.eventBus = eventBus;
        this.persistenceService = persistenceService;
        this.clusterService = clusterService;
        this.importState = importState;
        this.queueMonitor = queueMonitor;
        this.metricRegistry = metricRegistry;
        this.listenerRegistry = listenerRegistry;
        counters = new HashMap<>();
        counters.put(RETAINED_COUNTER, retainedCounter);
        counters.put(CLIENT_COUNTER, clientCounter);
        counters.put(CLIENT_QUEUE_COUNTER, clientQueueCounter);
        counters.put(SUBSCRIPTION_COUNTER, subscriptionCounter);
        counters.put(ATTRIBUTE_COUNTER, attributeCounter);
        counters.put(SHARED_QUEUE_COUNTER, sharedQueueCounter);
    }

    @NotNull
    @Override
    public ListenableFuture<ImportResult> restore(@NotNull final File file) {

        // A second call while running is true gets ALREADY_RUNNING at once, before any pool is
        // created or state is reset.
        if (!running.compareAndSet(false, true)) {
            return Futures.immediateFuture(ImportResult.ALREADY_RUNNING);
        }

        // The smaller of half the heap divided by the per-thread memory setting and twice the core
        // count, but at least 1; e.g. a 4096 MiB heap, 256 MiB per thread and 4 cores give min(8,
        // 8) = 8, while a 512 MiB heap gives min(1, 8) = 1.
        final int threadCount = Math.max(1, Math.min((int) (Runtime.getRuntime().maxMemory() / 2 / settings.getConfig().getMemoryPerThread()), Runtime.getRuntime().availableProcessors() * 2));
        // One thread more than the semaphore permits, because restoreFile itself runs on this pool
        // and blocks there; with threadCount 1 and no spare thread, the only thread would wait on
        // a permit that its queued task could never release.
        final ExecutorService executor = Executors.newFixedThreadPool(threadCount + 1);
        final ListeningExecutorService service = MoreExecutors.listeningDecorator(executor);
        // Reset only after the compareAndSet succeeded, so a rejected call leaves a running
        // import's counters and abort flag untouched.
        restoring.set(true);
        resetCounters();
        aborted.set(false);

        final SettableFuture<ImportResult> future = SettableFuture.create();
        // Callbacks run on the new pool, so the later blocking restoreFile call never runs on the
        // caller's thread.
        Futures.addCallback(clusterService.isReadyAsync(MIN_VERSION), new FutureCallback<>() {
            @Override
            public void onFailure(@NotNull final Throwable t) {
                ErrorReporter.report(t);
                future.setException(t);
            }

            @Override
            public void onSuccess(@Nullable final Boolean result) {

                // A readiness check that yields no answer ends the run as EXCEPTIONALLY rather
                // than failing the future.
                if (result == null) {
                    logger.warn("Restore from backup aborted because checking hivemq versions failed");
                    future.set(ImportResult.EXCEPTIONALLY);
                    return;
                }

                if (result) {
                    logger.warn("Restore from backup aborted because some cluster nodes do not have minimum required HiveMQ version: '{}'", MIN_VERSION);
                    future.set(ImportResult.ABORTED_BY_MIN_VERSION);
                    return;
                }

                // Collects one PrerequisiteResult per responder; a failed broadcast propagates as
                // an exception to the outer callback below.
                Futures.addCallback(persistenceService.broadcastCollecting(ExportQuery.ALL, PrerequisiteResult.class, new ClassToken<>(PrerequisiteResult.class), true), new FutureCallback<>() {
                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        future.setException(t);
                    }

                    @Override
                    public void onSuccess(@Nullable final List<PrerequisiteResult> result) {
                        if (result == null) {
                            future.set(ImportResult.EXCEPTIONALLY);
                            return;
                        }

                        // A single FAILED_PREREQUISITES response aborts; an empty list passes the
                        // loop and the restore goes ahead.
                        for (final PrerequisiteResult prerequisiteResult : result) {
                            if (prerequisiteResult.getStatus() == Outcome.FAILED_PREREQUISITES) {
                                logger.warn("Restore from backup aborted because there is already data present in the cluster.");
                                future.set(ImportResult.FAILED_PREREQUISITES);
                                return;
                            }
                        }
                        // Blocks this pool thread until every archive entry has been processed.
                        final ImportResult importResult = restoreFile(file, service, threadCount);
                        future.set(importResult);
                    }
                }, service);
            }
        }, service);

        // future is the internal outcome; result, which the caller receives, is completed only
        // after the status broadcast has been issued.
        final SettableFuture<ImportResult> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onFailure(@NotNull final Throwable t) {
                logger.warn("Restore from backup failed because: {}", t.getMessage());
                if (logger.isDebugEnabled()) {
                    logger.debug("Original Exception:", t);
                }
                // Peers are told EXCEPTIONALLY while the caller still receives the original
                // exception.
                persistenceService.broadcast(new ImportStatusMessage(ImportResult.EXCEPTIONALLY), Void.class, new ClassToken<>(Void.class), true);
                result.setException(t);
                ErrorReporter.report(t);
            }

            @Override
            public void onSuccess(@Nullable final ImportResult importResult) {
                // A null outcome is treated as EXCEPTIONALLY for both the broadcast and the
                // caller.
                if (importResult == null) {
                    persistenceService.broadcast(new ImportStatusMessage(ImportResult.EXCEPTIONALLY), Void.class, new ClassToken<>(Void.class), true);
                    result.set(ImportResult.EXCEPTIONALLY);
                    return;
                }

                persistenceService.broadcast(new ImportStatusMessage(importResult), Void.class, new ClassToken<>(Void.class), true);
                result.set(importResult);
            }
        }, MoreExecutors.directExecutor());

        // Shuts the pool down on either outcome; shutdown lets already queued tasks run to
        // completion instead of interrupting them.
        FutureUtils.addCompletionCallback(future, new FutureCallback<>() {
            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                service.shutdown();
                executor.shutdown();
                ErrorReporter.report(throwable);
            }

            @Override
            public void onSuccess(@Nullable final ImportResult importResult) {
                service.shutdown();
                executor.shutdown();
            }
        });

        return result;
    }

    private void resetCounters() {
        counters.values().forEach(atomicLong -> atomicLong.set(0));
    }

    @NotNull
    final ImportResult restoreFile(@NotNull final File backupFile, @NotNull final ListeningExecutorService service, final int threadCount) {

        logger.info("Restore from backup file '{}' started.", backupFile);
        // Starts true and is shared with every task; its final value decides between FINISHED and
        // FINISHED_INCOMPLETE below.
        final AtomicBoolean isComplete = new AtomicBoolean(true);
        // Permits equal threadCount, capping how many entries are submitted but not yet finished.
        final Semaphore semaphore = new Semaphore(threadCount);
        final long startTime = System.currentTimeMillis();
        try (final ZipFile zipFile = new ZipFile(backupFile)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // The abort flag is checked once per entry, so an abort stops new submissions while
            // tasks already submitted are still awaited below.
            while (entries.hasMoreElements() &&
                    !aborted.get()) {
                final ZipEntry zipEntry = entries.nextElement();
                // Skipped entries take no permit; e.g. "a/" and "notes.txt" are ignored, while
                // "clients.xml" is imported.
                if (zipEntry.isDirectory() || !zipEntry.getName().endsWith(".xml")) {
                    continue;
                }

                semaphore.acquire();
                final ListenableFuture<?> importFuture = service.submit(new FileImportTask(
                        settings,
                        backupSource,
                        zipEntry,
                        zipFile,
                        isComplete,
                        backupFile,
                        startTime,
                        aborted,
                        counters));

                // addListener fires whether the task succeeds or throws, so every acquired permit
                // is returned.
                importFuture.addListener(semaphore::release, MoreExecutors.directExecutor());
            }
            // Taking all permits waits until every submitted task has released its own; only then
            // does the try block close zipFile, which the tasks read from.
            semaphore.acquire(threadCount);
        } catch (final Exception ex) {
            final long endTime = System.currentTimeMillis();
            logger.error("Restore from backup file '" + backupFile.getName() + "' failed after " + (endTime - startTime) + "ms:", ex);
            return ImportResult.EXCEPTIONALLY;
        } finally {
            // Returns the permits taken by the final acquire; the semaphore is local, so its count
            // matters only within this call.
            semaphore.release(threadCount);
        }

        // Tested before isComplete: if every counter is still zero, the result is
        // FINISHED_NOTHING_TO_IMPORT even when tasks marked the run incomplete.
        if (hasNoImportedData()) {
            logger.info("Restore from backup file '{}' failed because the file did not contain any valid HiveMQ backup data after {}ms.",
                    backupFile,
                    System.currentTimeMillis() - startTime);
            return ImportResult.FINISHED_NOTHING_TO_IMPORT;
        }

        logger.debug("'{}' retained messages imported.", retainedCounter.get());
        logger.debug("'{}' client sessions imported.", clientCounter.get());
        logger.debug("'{}' subscriptions imported.", subscriptionCounter.get());
        logger.debug("'{}' session attributes imported.", attributeCounter.get());
        logger.debug("'{}' client queued messages imported.", clientQueueCounter.get());
        logger.debug("'{}' shared subscription queued messages imported.", sharedQueueCounter.get());
        if (!isComplete.get()) {
            logger.info("Restore from backup file '{}' successful but some data could not be imported. It took {}ms.",
                    backupFile, System.currentTimeMillis() - startTime);
            return ImportResult.FINISHED_INCOMPLETE;
        }
        logger.info("Restore from backup file '{}' successful after {}ms.", backupFile, System.currentTimeMillis() - startTime);
        return ImportResult.FINISHED;
    }

    /**
     * True only when all six counters are zero; a single imported retained message is enough to
     * return false.
     */
    private boolean hasNoImportedData() {
        for (AtomicLong counter : counters.values()) {
            if (counter.get() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single teardown point, also reached from ClusterStateListener; it posts the result event,
     * clears both flags, unregisters whatever listener.get() holds and deactivates importState.
     */
    @Override
    public void finish(@NotNull final ImportResult result) {
        eventBus.post(new ImportResultEvent(result));
        running.set(false);
        restoring.set(false);
        listenerRegistry.removeListener(listener.get());
        importState.setActive(false);
    }

    @NotNull
    @Override
    public ListenableFuture<Outcome> checkPrerequisites(@NotNull final String backupNodeId) {

        // The event and running flag are set before any check, so even an early
        // FAILED_PREREQUISITES return leaves running true until finish or setImportInProgress
        // clears it.
        eventBus.post(ImportStartedEvent.create());
        running.set(true);

        // Checked both before and after the gauge reads, so channels that become active while the
        // gauges are read still fail the check.
        if (queueMonitor.getActiveCount() > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        // Registered before the gauges are read, so a later EXCEPTIONALLY or FAILED_PREREQUISITES
        // return leaves the listener and active state in place until finish.
        importState.setActive(true);
        listener.set(new ClusterStateListener(backupNodeId));
        listenerRegistry.addListener(listener.get());

        // A missing or non-numeric gauge gives EXCEPTIONALLY, and any value above zero gives
        // FAILED_PREREQUISITES; the four gauges are tested in this order, and the first that fails
        // decides.
        final Long clientSize = readGaugeValue(MetricNames.CLIENT_SESSION_GAUGE);
        if (clientSize == null) {
            return immediateFuture(Outcome.EXCEPTIONALLY);
        }
        if (clientSize > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        final Long subscriptionCount = readGaugeValue(MetricNames.SUBSCRIPTION_GAUGE);
        if (subscriptionCount == null) {
            return immediateFuture(Outcome.EXCEPTIONALLY);
        }
        if (subscriptionCount > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        final Long queuedMessagesSize = readGaugeValue(MetricNames.QUEUED_MESSAGE_GAUGE);
        if (queuedMessagesSize == null) {
            return immediateFuture(Outcome.EXCEPTIONALLY);
        }
        if (queuedMessagesSize > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        final Long sharedQueuedMessagesSize = readGaugeValue(MetricNames.SHARED_SUBSCRIPTION_GAUGE);
        if (sharedQueuedMessagesSize == null) {
            return immediateFuture(Outcome.EXCEPTIONALLY);
        }
        if (sharedQueuedMessagesSize > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        if (queueMonitor.getActiveCount() > 0) {
            return immediateFuture(Outcome.FAILED_PREREQUISITES);
        }

        return immediateFuture(Outcome.SUCCESS);
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public boolean isRestoring() {
        return restoring.get();
    }

    @Override
    public boolean isAborted() {
        return aborted.get();
    }

    @Override
    public void setAborted(final boolean aborted) {
        this.aborted.set(aborted);
    }

    /**
     * Writes running directly, bypassing the compareAndSet guard in restore.
     */
    @Override
    public void setImportInProgress(final boolean inProgress) {
        running.set(inProgress);
    }

    /**
     * Filters the registry by exact name, then looks up that name in the returned map; e.g. a
     * gauge reporting Integer 3 yields 3L, while one reporting a String yields null.
     */
    @Nullable
    private Long readGaugeValue(@NotNull final MetricNames key) {
        final Gauge gauge = metricRegistry
                .getRegistry()
                .getGauges((name, metric) -> name.equals(key.getName()))
                .get(key.getName());
        if (null == gauge) {
            return null;
        }
        if (!(gauge.getValue() instanceof Number)) {
            return null;
        }
        return ((Number) gauge.getValue()).longValue();
    }

    /**
     * Watches state changes of the node that supplied the backup, identified by the id given to
     * checkPrerequisites.
     */
    class ClusterStateListener implements ClusterStateCallback {

        @NotNull
        private final String nodeId;

        public ClusterStateListener(@NotNull final String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public void callback(@NotNull final ClusterState state, @NotNull final String nodeId) {
            // Abort when the importing node is no longer part of the running cluster.
            if (nodeId.equals(this.nodeId) && !nodeId.equals(persistenceService.getNodeId())
                    && state != ClusterState.RUNNING && state != ClusterState.MERGING
                    && state != ClusterState.MERGE_MINORITY) {
                // Changes of this node's own state never get here, since its id equals
                // persistenceService.getNodeId().
                logger.warn("Aborting import because the importing node left the cluster");
                RestoreManager.this.finish(ImportResult.EXCEPTIONALLY);
            }
        }
    }
}
