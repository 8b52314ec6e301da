/*
 * Provides the shared run lifecycle for exports: a guard that allows one run at a time, a
 * cluster-wide replication check before any data is read, and stop flags that subclasses poll
 * while writing. startExport claims the running flag, records the target directory, asks the
 * cluster whether replication has finished and, only when no answer is false, builds a bucketed
 * cursor for the requested data type and hands it with the caller's future to the subclass's
 * exportData. setResult and cancel take effect only while a run is active, and both switch running
 * off. reset returns the stop flags to idle, and implementations call it before completing the
 * future. Cluster state changes can mark replication as in progress at any moment, which
 * subclasses treat as an abort signal.
 */
package export;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.DataExport;
import app.backup2.DataExportService;

import channel.Channel2;

import app.kind.BucketedCache;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import app.config.ConfigReader;

import directories.BackupDirectories;

import errors.ErrorReporter;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLOutputFactory;

import cluster.dispatch.NodeIdentity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.tag.QueryTypes;

import app.response.ClassToken;

import scope.ClientScope;

import export.ExportSink;

public abstract class AbstractDataExport<T> implements DataExporter {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDataExport.class);

    public static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";

    @NotNull
    protected final File backupDirectory;
    @NotNull
    protected final NodeIdentity nodeIdentity;
    @NotNull
    protected final ConfigReader configurationService;
    @NotNull
    protected final ListeningExecutorService executorService;
    @NotNull
    protected final Channel2 persistenceAccessor;
    @NotNull
    protected final ExportSink exportSink;

    /**
     * Number of items written in the current run, zeroed when a run passes the replication check;
     * the client session export increments it once per session file it closes.
     */
    @NotNull
    protected final AtomicInteger exportedCount = new AtomicInteger(0);
    /**
     * Zeroed together with exportedCount each time a run passes the replication check.
     */
    @NotNull
    protected final AtomicInteger exportCount = new AtomicInteger(0);
    /**
     * Set by the cluster state listener and by a failed replication check; cleared only when
     * checkReplicationStatus gets answers that contain no false. Subclasses abort with
     * ABORTED_BY_REPLICATION while it is set.
     */
    @NotNull
    protected final AtomicBoolean replicationInProgress = new AtomicBoolean(false);
    /**
     * Set only by cancel during an active run and cleared by reset.
     */
    @NotNull
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    @NotNull
    protected final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Outcome pushed in from outside through setResult; a non-null value tells the running export
     * to stop and complete with that state.
     */
    @NotNull
    protected final AtomicReference<DataExport> result = new AtomicReference<>();

    /**
     * Backup location of the latest startExport call; reset does not clear it, so it stays
     * readable after a run ends.
     */
    protected final AtomicReference<File> exportFile = new AtomicReference<>();
    /**
     * Minimum free space, compared against File.getFreeSpace of the export location (bytes) before
     * each item is written.
     */
    protected final long diskSpaceThreshold;

    @NotNull
    protected final XMLOutputFactory xmlOutputFactory;

    @NotNull
    protected final String hivemqVersion;

    // region Constructor

    AbstractDataExport(@NotNull final BackupDirectories backupDirectories,
                       @NotNull final NodeIdentity nodeIdentity,
                       @NotNull final ConfigReader configReader,
                       @NotNull final ListeningExecutorService executorService,
                       @NotNull final ClusterStateNotifier clusterStateNotifier,
                       @NotNull final Channel2 persistenceAccessor,
                       @NotNull final ClientScope clientScope
    ) {
        // One factory per exporter, reused to create a writer for every exported file.
        xmlOutputFactory = XMLOutputFactory.newInstance();

        this.backupDirectory = backupDirectories.getBackupDirectory();
        hivemqVersion = backupDirectories.getHivemqVersion();
        this.nodeIdentity = nodeIdentity;
        this.configurationService = configReader;
        this.executorService = executorService;
        this.persistenceAccessor = persistenceAccessor;
        // Sink bound to the client scope and this node's id; subclasses pass it to store reads.
        this.exportSink = new ExportSink(clientScope, nodeIdentity.getId());
        diskSpaceThreshold = configReader.getLong("data-backup.disk-space.threshold");

        // Any move into DEAD, JOINING or MERGING marks replication as in progress. No state clears
        // the flag here; only a later successful replication check does.
        clusterStateNotifier.addListener((state, previousState) -> {
            if (state == ClusterState.DEAD || state == ClusterState.JOINING || state == ClusterState.MERGING) {
                replicationInProgress.set(true);
            }
        });
    }

    // endregion

    // region DataExporter Interface

    @Override
    public void setResult(@NotNull final DataExport exportResult) {
        // The compare-and-set records the result only for an active run and flips running off, so
        // a second setResult or a cancel afterwards has no effect until the next run starts.
        if (running.compareAndSet(true, false)) {
            result.set(exportResult);
        }
    }

    @Override
    public void cancel() {
        // Same guard as setResult: when no run is active, the call changes nothing.
        if (running.compareAndSet(true, false)) {
            cancelled.set(true);
        }
    }

    /**
     * Leaves exportFile and the counters untouched; only the run and stop state is cleared.
     */
    protected void reset() {
        running.set(false);
        cancelled.set(false);
        result.set(null);
    }

    @Nullable
    @Override
    public File getExportFile() {
        return exportFile.get();
    }

    // endregion

    @NotNull
    @Override
    public ListenableFuture<DataExport> startExport(final long timestamp,
                                                    final @NotNull DataExportService.ExportedDataType exportedDataType,
                                                    @NotNull final File backupLocation) {
        // Only one execution allowed at a time
        if (!running.compareAndSet(false, true)) {
            // A call during an active run returns at once and leaves that run's state alone.
            return Futures.immediateFuture(DataExport.ALREADY_RUNNING);
        } else {
            // Stored before the asynchronous check so the subclass can read it when writing.
            exportFile.set(backupLocation);
            final SettableFuture<DataExport> future = SettableFuture.create();

            // The check completes asynchronously; all data reading happens in the callback on
            // executorService.
            final ListenableFuture<Boolean> resultFuture = checkReplicationStatus();

            Futures.addCallback(resultFuture, new FutureCallback<>() {
                @Override
                public void onSuccess(@Nullable final Boolean replicationFinished) {
                    // A null answer or false means replication is not finished, so the run is
                    // dropped with ABORTED_BY_REPLICATION.
                    if (replicationFinished != null && replicationFinished) {
                        // Counters are zeroed only for runs that actually go on to export data.
                        exportCount.set(0);
                        exportedCount.set(0);
                        final long startTime = System.currentTimeMillis();
                        switch (exportedDataType) {
                            case RETAINED_MESSAGE:
                                // The retained message cursor is sized from the bucket count and
                                // the batched read count in the configuration.
                                final BucketedCache publishMessageBucketedCache =
                                        new BucketedCache<>(configurationService.getInt("persistence.bucket.count"),
                                                configurationService.getInt("persistence.retained.batched.read.count"));
                                exportData(publishMessageBucketedCache, future, startTime);
                                break;
                            case CLIENT_SESSION:
                                final BucketedCache clientSessionsBucketedCache =
                                        new BucketedCache<>(configurationService);
                                exportData(clientSessionsBucketedCache, future, startTime);
                                break;
                            case SHARED_SUBSCRIPTION:
                                // Shared subscriptions get no cursor; the implementation receives
                                // null.
                                exportData(null, future, startTime);
                                break;
                            default:
                                // unsupported
                                break;
                        }
                    } else {
                        logger.debug("Data export could not start since replication is in progress");
                        // reset runs before the future completes, so a caller reacting to the
                        // result can start a new run right away.
                        reset();
                        future.set(DataExport.ABORTED_BY_REPLICATION);
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable) {
                    // A failed replication check is reported, the run is released, and the failure
                    // is passed to the caller.
                    ErrorReporter.report(throwable);
                    reset();
                    future.setException(throwable);
                }
            }, executorService);

            return future;
        }
    }

    /**
     * Receives the cursor built for the data type (null for shared subscriptions). The
     * implementation owns completing the future, and it must call reset so that later runs can
     * start.
     */
    protected abstract void exportData(@Nullable final BucketedCache<T> cursor,
                                       @NotNull final SettableFuture<DataExport> future,
                                       final long startTime);

    @NotNull
    public ListenableFuture<Boolean> checkReplicationStatus() {
        final SettableFuture<Boolean> resultFuture = SettableFuture.create();
        final var classToken = new ClassToken<>(Boolean.class);
        // Broadcasts the replication-finished query over the persistence channel and collects one
        // Boolean per answer into a list.
        final ListenableFuture<List<Boolean>> readFuture =
                persistenceAccessor.broadcastCollecting(QueryTypes.REPLICATION_FINISHED, Boolean.class, classToken, false);

        Futures.addCallback(readFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final List<Boolean> result) {
                // Example: answers [true, true, false] give false and set the flag; [true, true]
                // give true and clear it; an empty list contains no false and so also gives true.
                if (result == null || result.contains(false)) {
                    replicationInProgress.set(true);
                    resultFuture.set(false);
                } else {
                    // replication of all buckets finished
                    replicationInProgress.set(false);
                    resultFuture.set(true);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // On failure the replication flag keeps its previous value.
                ErrorReporter.report(throwable);
                resultFuture.setException(throwable);
            }
        }, executorService);
        return resultFuture;
    }

    @NotNull
    protected String buildFileName(@NotNull final File exportLocation, @NotNull final String value) {
        // Keeps Java identifier characters and '-' and maps every other character to '-'; for
        // example "sensor/42 a" becomes "sensor-42-a".
        final StringBuilder fileName = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char current = value.charAt(i);
            if (isFileNameChar(current)) {
                fileName.append(current);
            } else {
                fileName.append('-');
            }
        }

        final String currentFileName = fileName.toString();

        // Probes increasing indices until the file is absent. With node id "n1" and value "c1", if
        // n1-c1-0.xml exists and n1-c1-1.xml does not, the result is "c1-1". The returned name has
        // neither the node prefix nor ".xml"; callers add both when they create the file.
        String resultingFileName = null;
        int currentIndex = 0;
        while (resultingFileName == null) {
            final File clientSessionFile =
                    new File(exportLocation, nodeIdentity.getId() + "-" + currentFileName + '-' + currentIndex + ".xml");
            if (!clientSessionFile.exists()) {
                resultingFileName = currentFileName + '-' + currentIndex;
            }
            currentIndex++;
        }

        return resultingFileName;
    }

    private boolean isFileNameChar(final char current) {
        // '-' is listed explicitly because it is not an identifier part.
        return Character.isJavaIdentifierPart(current) || current == '-';
    }

}
