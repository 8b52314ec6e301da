/*
 * Runs data exports: a cluster-wide export started from this node, and the local export that every
 * node runs into its own backup folder. startExport checks replication status and hands off to
 * StartExportCallback, which applies its checks and calls exportFromNodes. That method broadcasts
 * one shared timestamp to all nodes, and each node answers with the ScopedKey from
 * exportLocalData. NodeResultsCallback then downloads the other nodes' zips in chunks and merges
 * them. The atomic flags exporting, exportRunning, exportTriggered and cleaning are shared with
 * StartExportCallback and the callbacks, and they keep exports and cleanups from overlapping.
 */
package app.backup2;

import app.export.BackupCancelRequest;
import app.export.BackupDeleteRequest;
import app.export.BackupFileRequest;
import app.export.BackupListRequest;
import app.export.BackupRestoreRequest;
import app.export.DataExportFinishedRequest;

import app.kind.NodeStateStore;

import app.response.AsyncRequest;
import app.response.ClassToken;

import handlers.ResponseHandler;

import app.config.ConfigReader;

import backup.wiring.BackupExecutorQualifier;

import events.EventBus;

import backup.events.BackupFinishedEvent;
import backup.events.BackupProgressEvent;
import backup.events.BackupTriggeredEvent;

import backupdata.BackupEntry;

import directories.BackupDirectories;

import futures.FutureUtils;

import util.UiUtils;

import cluster.dispatch.NodeIdentity;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import backup.messages.BackupFileResponse;
import backup.messages.BackupListResponse;
import backup.messages.ChunkDownloadCallback;
import backup.messages.ScopedKey;

import export.ClientSessionExport;
import export.RetainedMessagesExporter;
import export.SharedSubscriptionExporter;

import errors.ErrorReporter;

import transfer.ZipUtils;

import download_error.CantReadException;
import download_error.NoDiskSpaceException;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import exceptions.ProtocolException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import rpc.RequestProvider;
import channel.Channel2;

import annotations.NotNull;
import annotations.Nullable;

/**
 * This class is the connection class between the other Exporters and the UI. It provides the possibility to trigger an
 * export manually or delete the exported data.
 *
 */
@LazySingleton
public class DataExportService implements BackupService, BackupService2 {

    /**
     * Package-visible so that StartExportCallback can log through the same logger.
     */
    static final Logger logger = LoggerFactory.getLogger(DataExportService.class);

    private static final String VERSION = "4.2.0";

    private final @NotNull RetainedMessagesExporter retainedMessageExporter;
    private final @NotNull ClientSessionExport clientSessionExporter;
    private final @NotNull SharedSubscriptionExporter sharedSubscriptionExporter;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull Channel2 requestSender;
    final @NotNull ClientScope clusterNodes;
    final @NotNull ClientScope backupNodes;
    /**
     * Zips the local export and merges the per-node zips; NodeResultsCallback gets this same
     * instance as its exportCleaner.
     */
    private final @NotNull JaxbXmlIterator zipper;

    /**
     * True while this node coordinates a cluster-wide export; StartExportCallback claims it with
     * compareAndSet and clears it when the result future completes.
     */
    @VisibleForTesting
    final @NotNull AtomicBoolean exporting = new AtomicBoolean(false);

    // Start time of the last cluster wide export
    @VisibleForTesting
    final @NotNull AtomicLong lastExportTime = new AtomicLong();

    // Boolean that specifies if a local export is ongoing on this node
    @VisibleForTesting
    final @NotNull AtomicBoolean exportRunning = new AtomicBoolean(false);

    /**
     * Taken once from NodeIdentity and stamped as the owner on every ScopedKey and BackupEntry
     * this node creates.
     */
    final @NotNull String nodeId;

    final @NotNull BackupDirectories diskStorage;

    final @NotNull NodeStateStore versionChecker;

    /**
     * Also passed to NodeResultsCallback as chunkSize, where the zip size is divided by it to get
     * the number of chunks to download.
     */
    private final int maxFileSize; // Max file size to read from file system

    /**
     * Compared with the backup folder's free space before a cluster or local export, and with free
     * space minus incoming zip bytes before the transfer.
     */
    final long diskSpaceThreshold; // Specifies the minimum threshold for the available disk space in Bytes

    /**
     * Cluster size taken when exportFromNodes starts; only getTotalNodes reads it here.
     */
    private final AtomicInteger totalNodes = new AtomicInteger();

    /**
     * Starts equal to totalNodes and is decremented by the per-node callbacks from
     * ExportCallbackFactory, which publish the new value as progress.
     */
    private final AtomicInteger remainingNodes = new AtomicInteger();

    final @NotNull EventBus eventPublisher;

    // This flag ensures that the export finished state is only broadcast once
    final AtomicBoolean exportTriggered = new AtomicBoolean();

    /**
     * Makes cleanupDirectory run at most once per local export; exportLocalData sets it back to
     * false when it starts.
     */
    private final AtomicBoolean cleaning = new AtomicBoolean(false); // Variable to check if a cleanup operation is ongoing

    /**
     * Constructor for the Data export task service
     *
     * @param retainedMessageExporter    {@link RetainedMessagesExporter}
     * @param clientSessionExporter      {@link ClientSessionExport}
     * @param sharedSubscriptionExporter {@link SharedSubscriptionExporter}
     * @param executor                   {@link ListeningExecutorService}
     * @param requestSender              {@link Channel2}
     * @param diskStorage                {@link BackupDirectories}
     * @param configReader               {@link ConfigReader}
     * @param zipper                     {@link JaxbXmlIterator}
     */
    @Inject
    public DataExportService(final @NotNull RetainedMessagesExporter retainedMessageExporter,
                             final @NotNull ClientSessionExport clientSessionExporter,
                             final @NotNull SharedSubscriptionExporter sharedSubscriptionExporter,
                             final @BackupExecutorQualifier @NotNull ListeningExecutorService executor,
                             final @NotNull Channel2 requestSender,
                             final @NotNull EventBus eventPublisher,
                             final @NotNull NodeStateStore versionChecker,
                             final @NotNull NodeIdentity nodeIdentity,
                             final @Qualifier @NotNull ClientScope clusterNodes,
                             final @DirectPool @NotNull ClientScope backupNodes,
                             final @NotNull BackupDirectories diskStorage,
                             final @NotNull ConfigReader configReader,
                             final @NotNull JaxbXmlIterator zipper) {
        this.retainedMessageExporter = retainedMessageExporter;
        this.clientSessionExporter = clientSessionExporter;
        this.sharedSubscriptionExporter = sharedSubscriptionExporter;
        this.executor = executor;
        this.requestSender = requestSender;
        this.eventPublisher = eventPublisher;
        this.versionChecker = versionChecker;
        this.nodeId = nodeIdentity.getNodeId();
        this.clusterNodes = clusterNodes;
        this.backupNodes = backupNodes;
        this.diskStorage = diskStorage;
        this.zipper = zipper;

        // Both limits are read from configuration only here, in the constructor.
        this.maxFileSize = configReader.getInt("data-backup.collect-chunk.max-file-size");

        // Set the threshold configuration for the disk space
        this.diskSpaceThreshold = configReader.getLong("data-backup.disk-space.threshold");
    }

    /**
     * Returns at once with a future that completes only after the replication check, the
     * StartExportCallback checks and the whole node export chain have finished.
     */
    @Override
    public @NotNull ListenableFuture<ScopedKey> startExport() {
        // Check if clientSessionExporter started to request data from other nodes in the cluster
        final SettableFuture<ScopedKey> resultFuture = SettableFuture.create();
        // A false or null answer makes StartExportCallback finish with ABORTED_BY_REPLICATION; the
        // callback runs on the backup executor.
        final ListenableFuture<Boolean> isAllowed = clientSessionExporter.checkReplicationStatus();
        Futures.addCallback(isAllowed, new StartExportCallback(this, resultFuture), executor);
        return resultFuture;
    }

    // Method to start the export process on all nodes in the cluster
    void exportFromNodes(@NotNull final SettableFuture<ScopedKey> resultFuture) {
        // create a joint backup folder name to be shared by all nodes
        final long timestamp = System.currentTimeMillis();
        // Every node gets this one timestamp through the request and formats it into the same
        // yyyyMMdd-HHmmss folder name, so the local exports, transfers and merge all meet in one
        // folder.
        lastExportTime.set(timestamp);
        // With 3 nodes, remainingNodes starts at 3 and the per-node callbacks publish progress
        // values 2, 1 and then 0.
        totalNodes.set(clusterNodes.getNodeIds().size());
        remainingNodes.set(totalNodes.get());
        eventPublisher.post(new BackupTriggeredEvent(timestamp, totalNodes.get()));
        final BackupRestoreRequest backupRequest = new BackupRestoreRequest(timestamp);
        // The factory shares the remainingNodes counter itself, not a copy, so its decrements show
        // up in getRemainingNodes.
        final ExportCallbackFactory callbackProvider = new ExportCallbackFactory(this, eventPublisher, remainingNodes);
        // A node answers when its local export is done, which its own abort and disk space checks
        // bound, so the answer is waited for without the general request timeout.
        final ListenableFuture<List<ScopedKey>> nodeResults
                = requestSender.broadcastCollecting(backupRequest, ScopedKey.class, callbackProvider, true, Channel2.NO_TIMEOUT);
        // Runs on the thread that completes the collected results; NodeResultsCallback finishes
        // resultFuture, which fires the cleanup listener from StartExportCallback.
        Futures.addCallback(nodeResults,
                new NodeResultsCallback(zipper, this, diskStorage, clusterNodes, eventPublisher, nodeId, resultFuture,
                        diskSpaceThreshold, maxFileSize, timestamp),
                MoreExecutors.directExecutor()
        );
    }

    /**
     * Broadcasts only the first state per export run: when a node fails, its state is sent here
     * first, so the FINISHED call from StartExportCallback's listener does nothing until
     * exportTriggered is reset.
     */
    void broadcastExportStatus(@NotNull final DataExport state) {
        if (exportTriggered.compareAndSet(false, true)) {
            final DataExportFinishedRequest exportFinishedRequest = new DataExportFinishedRequest(state);
            final ClassToken<Void> classToken = new ClassToken<>(Void.class);
            final ListenableFuture<Void> exportFinishedResult =
                    requestSender.broadcast(exportFinishedRequest, Void.class, classToken, true);
            // The caller does not wait for the broadcast, and its failure does not reach it.
            FutureUtils.fireAndForget(exportFinishedResult);
        }
    }

    /**
     * readCount picks which chunk to read; for folder F and node n2 the requested path is
     * F/node.n2.backup on node n2.
     */
    @Override
    public @NotNull ListenableFuture<BackupFileResponse> requestNodeBackup(final String backupFolder,
                                                                           final int readCount,
                                                                           final String clientScope) {
        final BackupFileRequest fileRequest =
                new BackupFileRequest(backupFolder + File.separator + "node." + clientScope + ".backup", readCount);
        return requestSender.sendToNode(fileRequest, clientScope, BackupFileResponse.class).execute(new ResponseHandler());
    }

    @Override
    public @Nullable BackupFileResponse readBackupFile(final String filePath, final int readCount) {
        // The path is taken relative to the data folder, and the canonical form must stay inside
        // it; a path like ../x that leaves the folder gives null.
        final File file = new File(diskStorage.getDataFolder(), filePath);
        final File dataFolder = new File(diskStorage.getDataFolder(), ".");
        try {
            if (!file.getCanonicalFile().toPath().startsWith(dataFolder.getCanonicalFile().toPath())) {
                logger.debug("Requested file is outside of the data folder: {} ", filePath);
                return null;
            }
        } catch (final IOException e) {
            logger.debug("Can not resolve file: {} ", filePath, e);
            return null;
        }
        // A missing file yields an empty response, while a file outside the folder, an
        // unresolvable path or a read failure yields null.
        if (!file.exists()) {
            // Return empty byte[] if no file could be found
            return new BackupFileResponse(new byte[0]);
        }
        final String absolutePath = file.getAbsolutePath();
        final byte[] bytesFromFile;
        try {
            // Read chunk of data from file
            bytesFromFile = ZipUtils.readChunk(absolutePath, readCount, maxFileSize);
        } catch (final CantReadException e) {
            logger.debug("Can not read file: {} ", absolutePath, e);
            return null;
        }

        return new BackupFileResponse(bytesFromFile);
    }

    /**
     * Broadcasts the cancel request to all nodes; the future completes when the broadcast does.
     */
    @Override
    public @NotNull ListenableFuture<Void> clearExportedData() {
        return requestSender
                .broadcast(BackupCancelRequest.INSTANCE, Void.class, new ClassToken<>(Void.class), true);
    }

    /**
     * Sends a delete request for the timestamp to one node; if that node is unavailable or the
     * request fails, the future becomes false instead of failing.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> checkResponsibility(final long backupTimestamp,
                                                                  @NotNull final String nodeId) {
        final BackupDeleteRequest deleteRequest = new BackupDeleteRequest(backupTimestamp);
        return requestSender.sendToNode(deleteRequest, nodeId, Boolean.class).execute(new AsyncRequest<Boolean, BackupDeleteRequest>() {

            @Override
            public void onNotResponsible() {
                // A node is expected to answer this request itself, so a redirect to another node
                // is treated as a protocol error.
                throw new ProtocolException("'Not Responsible' is an unexpected response for " + deleteRequest.getTimestamp());
            }

            @Override
            public void onNodeUnavailable() {
                resultFuture.set(false);
            }

            @Override
            public void onRequestFailed() {
                resultFuture.set(false);
            }
        });
    }

    /**
     * Merges every node's BackupListResponse entries into one list in response order; a null
     * response list or a failure fails the returned future.
     */
    @Override
    public @NotNull ListenableFuture<List<BackupEntry>> listAllBackupFiles() {
        // Send request to all nodes in cluster
        final BackupListRequest backupRequest = BackupListRequest.INSTANCE;
        final ClassToken<BackupListResponse> classToken = new ClassToken<>(BackupListResponse.class);
        final ListenableFuture<List<BackupListResponse>> exportListFuture =
                requestSender.broadcastCollecting(backupRequest, BackupListResponse.class, classToken, true);
        // Use the result future to handle the acquired future result
        final SettableFuture<List<BackupEntry>> result = SettableFuture.create();
        Futures.addCallback(exportListFuture, new FutureCallback<List<BackupListResponse>>() {
            @Override
            public void onSuccess(@Nullable final List<BackupListResponse> responses) {

                if (responses == null) {
                    result.setException(new NullPointerException("Data export list is null"));
                    return;
                }
                // Merge the entries of all nodes into one list
                final List<BackupEntry> mergedList = new ArrayList<>();

                for (final BackupListResponse backupListResponse : responses) {
                    mergedList.addAll(backupListResponse.getEntries());
                }

                result.set(mergedList);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ErrorReporter.report(throwable);
                logger.debug("Exception thrown at list all files request: ", throwable);
                result.setException(throwable);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * exportRunning acts as a lock on this node. A second call returns ALREADY_RUNNING at once.
     * Each path out clears the flag again: the disk-space abort, the catch block, and the listener
     * after the combined future.
     */
    @Override
    public @NotNull ListenableFuture<ScopedKey> exportLocalData(final long backupTimestamp) {

        if (!exportRunning.compareAndSet(false, true)) {
            return Futures.immediateFuture(new ScopedKey(DataExport.ALREADY_RUNNING, 0L, nodeId));
        }

        // fire event only if this node was not triggered by the master
        if (!exporting.get()) {
            eventPublisher.post(new BackupTriggeredEvent(backupTimestamp, 0));
        }

        try {
            // Fail with disk space error if available disk space is below threshold.
            final boolean isEnoughSpace = diskStorage.getBackupFolder().getFreeSpace() >= diskSpaceThreshold;
            if (!isEnoughSpace) {
                exportRunning.set(false);
                logger.debug("Export of local data aborted with state: {}.", DataExport.ABORTED_BY_DISK_SPACE);
                return Futures.immediateFuture(new ScopedKey(DataExport.ABORTED_BY_DISK_SPACE, 0L, nodeId));
            }

            // Get timestamp of current export
            final LocalDateTime date = UiUtils.toLocalDateTime(backupTimestamp);
            // This format must match the one that deleteBackupForTimestamp, listLocalBackups and
            // transferNodeZip use to parse or build folder names.
            final String formatDate = date.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Create directory to store files
            final File exportFile = new File(diskStorage.getBackupFolder(), formatDate);

            // An existing folder for the same second is reused as it is.
            if (!exportFile.exists()) {
                exportFile.mkdir();
            }

            // Reset the local cleaning flag
            cleaning.set(false);

            // Start the export of the local data of retained messages
            final ListenableFuture<DataExport> retainedMessageStateFuture =
                    retainedMessageExporter.startExport(
                            backupTimestamp, ExportedDataType.RETAINED_MESSAGE, exportFile);
            // Start the export of the local data of client sessions
            final ListenableFuture<DataExport> clientSessionStateFuture =
                    clientSessionExporter.startExport(
                            backupTimestamp, ExportedDataType.CLIENT_SESSION, exportFile);
            // Start the export of the local data of shared subscriptions
            final ListenableFuture<DataExport> sharedSubscriptionStateFuture =
                    sharedSubscriptionExporter.startExport(
                            backupTimestamp, ExportedDataType.SHARED_SUBSCRIPTION, exportFile);

            // whenAllComplete waits for all three exporters even if one fails. If any of them
            // failed, getDone throws, the combined future fails, and the folder cleanup below is
            // skipped.
            final ListenableFuture<ScopedKey> key =
                    Futures.whenAllComplete(
                            retainedMessageStateFuture,
                            clientSessionStateFuture,
                            sharedSubscriptionStateFuture).call(
                            () -> {
                                final ScopedKey exportResponse = combineExportResults(
                                        backupTimestamp,
                                        Futures.getDone(retainedMessageStateFuture),
                                        Futures.getDone(clientSessionStateFuture),
                                        Futures.getDone(sharedSubscriptionStateFuture));
                                final DataExport exportState = exportResponse.getState();
                                // Cleanup directories
                                if (exportState != DataExport.FINISHED &&
                                        exportState != DataExport.ALREADY_RUNNING) {
                                    cleanupDirectory(exportFile, true);
                                }
                                return exportResponse;
                            }, executor
                    );

            // Runs whether key succeeds or fails, so the lock is always released once the export
            // completes.
            key.addListener(() -> exportRunning.set(false), executor);

            return key;

        } catch (final @NotNull Exception e) {
            exportRunning.set(false);
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * If all three states are equal, the result is that state, and for FINISHED the folder is
     * zipped and its size returned. If two are FINISHED, the third is returned. If one is
     * FINISHED, the other two are returned when they are equal, otherwise EXCEPTIONALLY. If none
     * is FINISHED and they differ, the result is EXCEPTIONALLY. For example, FINISHED,
     * ABORTED_BY_DISK_SPACE, FINISHED gives ABORTED_BY_DISK_SPACE with size 0.
     */
    @NotNull
    private ScopedKey combineExportResults(final long backupTimestamp,
                                           @NotNull final DataExport retainedMessageState,
                                           @NotNull final DataExport clientSessionState,
                                           @NotNull final DataExport sharedSubscriptionState) throws IOException {
        if (retainedMessageState == clientSessionState && retainedMessageState == sharedSubscriptionState) {
            if (retainedMessageState == DataExport.FINISHED) {
                final long zipSingleStartTime = System.currentTimeMillis();
                // If all exporter are not running anymore, create zip and export it
                final long zippedFileSize = zipper.zipLocalExport(backupTimestamp);
                logger.debug("Zipping of local export data successful after {}ms.",
                        System.currentTimeMillis() - zipSingleStartTime);
                return new ScopedKey(retainedMessageState, zippedFileSize, nodeId);
            } else {
                logger.debug("Local retained message export failed with status: {}.", retainedMessageState);
                logger.debug("Local client session export failed with status: {}.", clientSessionState);
                logger.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
                return new ScopedKey(retainedMessageState, 0L, nodeId);
            }
        }
        else if (retainedMessageState == DataExport.FINISHED &&
                sharedSubscriptionState == DataExport.FINISHED) {
            logger.debug("Local client session export failed with status: {}.", clientSessionState);
            return new ScopedKey(clientSessionState, 0L, nodeId);
        }
        else if (clientSessionState == DataExport.FINISHED &&
                sharedSubscriptionState == DataExport.FINISHED) {
            logger.debug("Local retained message export failed with status: {}.", retainedMessageState);
            return new ScopedKey(retainedMessageState, 0L, nodeId);
        }
        else if (retainedMessageState == DataExport.FINISHED &&
                clientSessionState == DataExport.FINISHED) {
            logger.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            return new ScopedKey(sharedSubscriptionState, 0L, nodeId);
        }
        // Export state has an info -> Propagate info
        else if (retainedMessageState == DataExport.FINISHED) {
            logger.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            logger.debug("Local client session export failed with status: {}.", clientSessionState);
            // For example, CLIENT_SESSION and SHARED_SUBSCRIPTION both ABORTED_BY_DISK_SPACE gives
            // that state, but two different states give EXCEPTIONALLY.
            return sharedSubscriptionState == clientSessionState ?
                    new ScopedKey(sharedSubscriptionState, 0L, nodeId) : new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId);

        }
        else if (clientSessionState == DataExport.FINISHED) {
            logger.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            logger.debug("Local retained message export failed with status: {}.", retainedMessageState);
            return sharedSubscriptionState == retainedMessageState ?
                    new ScopedKey(sharedSubscriptionState, 0L, nodeId) : new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId);

        }
        else if (sharedSubscriptionState == DataExport.FINISHED) {
            logger.debug("Local retained message export failed with status: {}.", retainedMessageState);
            logger.debug("Local client session export failed with status: {}.", clientSessionState);
            return clientSessionState == retainedMessageState ?
                    new ScopedKey(clientSessionState, 0L, nodeId) : new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId);
        }
        // States do not match -> EXCEPTIONALLY
        else {
            return new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId);
        }
    }

    /**
     * Only cancels the three exporters; the exporting and running flags are left as they are.
     */
    @Override
    public void resetExports() {
        retainedMessageExporter.cancel();
        clientSessionExporter.cancel();
        sharedSubscriptionExporter.cancel();
    }

    /**
     * Deletes the first dated folder whose second matches the timestamp and returns true. No
     * folder, no match and unparsable names all return true as well; only an IOException while
     * deleting returns false.
     */
    @Override
    public boolean deleteBackupForTimestamp(final long timestamp) {
        final File[] files = diskStorage.getBackupFolder().listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        for (final File file : files) {
            // Check if natural name of file is the same as the given timestamp for removal
            try {
                if (!file.isDirectory()) {
                    continue;
                }

                final String fileName = file.getName();
                final LocalDateTime timeDate = LocalDateTime.parse(fileName, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                // Folder names have whole-second resolution, so the timestamp is cut to whole
                // seconds: 12345678 ms compares as 12345000.
                if (UiUtils.toTimestamp(timeDate) == (timestamp / 1000L) * 1000L) {
                    FileUtils.deleteDirectory(file);
                    return true;
                }
            } catch (final DateTimeParseException | IOException e) {
                // Folders whose names do not parse as dates are skipped and the loop goes on.
                if (e instanceof IOException) {
                    logger.debug("Could not delete backup file for timestamp: " + UiUtils.toLocalDateTime(timestamp), e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans two levels: the dated folders under the backup folder, then the .backup files inside
     * them. The node.* transfer files are left out. Each entry takes its time from the folder name
     * and its size from the file.
     */
    @Override
    public @NotNull ImmutableList<BackupEntry> listLocalBackups() {
        final File[] baseFolder = diskStorage.getBackupFolder().listFiles();

        if (baseFolder == null) {
            // Return empty list
            return ImmutableList.of();
        }
        final ImmutableList.Builder<BackupEntry> builder = ImmutableList.builder();

        // iterate over timestamp folders.
        // all first layer subfolders are for timestamps
        for (final File folder : baseFolder) {

            // Only care about directories with a time stamp as name
            if (folder.isDirectory()) {
                final File[] innerDirectory = folder.listFiles();
                if (innerDirectory == null) {
                    continue;
                }

                // iterate over backup files
                for (final File file : innerDirectory) {
                    if (file.isFile() && file.getName().endsWith(".backup") && !file.getName().startsWith("node.")) {
                        try {
                            // check if the directory is named as a date time
                            final LocalDateTime timeDate =
                                    LocalDateTime.parse(folder.getName(), DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));

                            // transform the date time object to a timestamp
                            final long timestamp = UiUtils.toTimestamp(timeDate);

                            // add the entry to the result
                            final BackupEntry entry = new BackupEntry(timestamp, file.length(), nodeId, file.getName());
                            builder.add(entry);
                        } catch (final @NotNull DateTimeParseException ignore) {
                            // ignore
                        }
                    }
                }

            }
        }

        return builder.build();
    }

    // finish export on this node when the hivemq cluster sends export finished or when it recognized export finished
    @Override
    public void onExportFinished(@NotNull final DataExport state) {
        if (state == DataExport.ALREADY_RUNNING) {
            // Ignore
            return;
        } else if (state == DataExport.FINISHED) {
            // remove temporary files but keep the exported data
            cleanupDirectory(retainedMessageExporter.getExportFile(), false);
        } else {
            propagateStatus(state);
            // delete the whole export directory
            cleanupDirectory(retainedMessageExporter.getExportFile(), true);
        }
        eventPublisher.post(BackupFinishedEvent.create());
    }

    /**
     * Gives all three exporters the same final state.
     */
    private void propagateStatus(@NotNull final DataExport status) {
        retainedMessageExporter.setResult(status);
        clientSessionExporter.setResult(status);
        sharedSubscriptionExporter.setResult(status);
    }

    // clean all sub directories, which are not for backups of other node.
    // If nothing left delete the base folder
    // Call to delete every unwanted directory or file
    private void cleanupDirectory(@Nullable final File exportFile, final boolean other) {
        if (exportFile == null) {
            return;
        }
        if (!cleaning.compareAndSet(false, true)) {
            return;
        }
        try {
            // Get all sub folders in following expected time format
            // If folder does not match the data format, delete this folder
            final File[] tempFolder = exportFile.listFiles();
            if (tempFolder == null || tempFolder.length == 0) {
                FileUtils.deleteDirectory(exportFile);
                return;
            }
            for (final File temp : tempFolder) {
                // Check if folder is part of a time format
                if (temp.isDirectory() && temp.getName().length() != 5) {
                    if (temp.exists()) {
                        FileUtils.deleteDirectory(temp);
                    }
                }

                // delete all files starting with "node."
                if (temp.exists() && temp.isFile() && temp.getName().startsWith("node.")) {
                    FileUtils.forceDelete(temp);
                }
            }

            final File[] check = exportFile.listFiles();
            // Delete folder if it is empty or if the whole folder should be removed
            if (check != null && check.length == 0 || other) {
                FileUtils.deleteDirectory(exportFile);
            }

        } catch (final @NotNull IOException e) {
            // After a failed delete the cleaning flag stays set, so no further cleanup runs until
            // the next local export resets it.
            logger.trace("Could not delete file / directory '" + exportFile.getAbsolutePath() + "' : ", e);
        }
    }

    /**
     * @return true if a local export is running on this node
     */
    @Override
    public boolean isExportRunning() {
        // Reflects only this node's local export, not the cluster-wide one.
        return exportRunning.get();
    }

    @Override
    public boolean isExporting() {
        return exporting.get();
    }

    @Override
    public int getTotalNodes() {
        return totalNodes.get();
    }

    @Override
    public int getRemainingNodes() {
        return remainingNodes.get();
    }

    @Override
    public long getLastExportTime() {
        return lastExportTime.get();
    }

    /* helper classes */
    private static class ExportCallbackFactory implements RequestProvider<ScopedKey, BackupRestoreRequest> {

        private final @NotNull DataExportService exporter;
        private final @NotNull EventBus eventPublisher;
        private final @NotNull AtomicInteger pendingCount;

        private ExportCallbackFactory(
                final @NotNull DataExportService exporter,
                final @NotNull EventBus eventPublisher,
                final @NotNull AtomicInteger pendingCount) {
            this.exporter = exporter;
            this.eventPublisher = eventPublisher;
            this.pendingCount = pendingCount;
        }

        /**
         * Creates a new request handler for each target node; the handlers share only the
         * exporter, the event bus and the counter.
         */
        @Override
        public @NotNull AsyncRequest<ScopedKey, BackupRestoreRequest> get() {
            return new AsyncRequest<ScopedKey, BackupRestoreRequest>() {

                // A failed node's state (anything but FINISHED or ALREADY_RUNNING) is broadcast so
                // the other nodes finish too. Progress is decremented even for a null result.
                @Override
                public void onResult(@Nullable final ScopedKey result) {
                    // if not all of the nodes were exported correctly we trigger finished on all other nodes
                    if (result != null &&
                            result.getState() != DataExport.FINISHED &&
                            result.getState() != DataExport.ALREADY_RUNNING) {
                        exporter.broadcastExportStatus(result.getState());
                    }
                    eventPublisher.post(new BackupProgressEvent(pendingCount.decrementAndGet()));
                    resultFuture.set(result);
                }

                @Override
                public void onNotResponsible() {
                    // Fails only this node's result future, not the progress count.
                    resultFuture.setException(
                            new ProtocolException("Response was 'NOT RESPONSIBLE'."));
                }

                @Override
                public void onNodeUnavailable() {
                    // A node that has left the cluster counts as ABORTED_BY_REPLICATION and is
                    // subtracted from the progress; a node that is still a member is asked again.
                    if (!clusterMembership.contains(targetNodeId)){
                        eventPublisher.post(new BackupProgressEvent(pendingCount.decrementAndGet()));
                        resultFuture.set(new ScopedKey(DataExport.ABORTED_BY_REPLICATION, 0L, targetNodeId));
                    } else {
                        retry(ScopedKey.class);
                    }
                }

                @Override
                public void onRequestFailed() {
                    // A failed request is retried later, not counted as a result.
                    retryLater(ScopedKey.class);
                }
            };
        }
    }

    /**
     * Finishes the cluster export once every node has answered: it checks the states, copies the
     * other nodes' zips here and merges them into the future that startExport returned.
     */
    private static class NodeResultsCallback implements FutureCallback<List<ScopedKey>> {

        private final @NotNull JaxbXmlIterator exportCleaner;
        private final @NotNull DataExportService exporter;
        private final @NotNull BackupDirectories storage;
        private final @NotNull ClientScope clusterNodes;
        private final @NotNull EventBus eventPublisher;
        private final @NotNull String nodeId;
        private final @NotNull SettableFuture<ScopedKey> resultFuture;
        private final long requiredSpace;
        private final int chunkSize;
        private final long startTime;

        private NodeResultsCallback(
                final @NotNull JaxbXmlIterator exportCleaner,
                final @NotNull DataExportService exporter,
                final @NotNull BackupDirectories storage,
                final @NotNull ClientScope clusterNodes,
                final @NotNull EventBus eventPublisher,
                final @NotNull String nodeId,
                final @NotNull SettableFuture<ScopedKey> resultFuture,
                final long requiredSpace,
                final int chunkSize,
                final long timestamp
        ) {
            this.exportCleaner = exportCleaner;
            this.exporter = exporter;
            this.storage = storage;
            this.clusterNodes = clusterNodes;
            this.eventPublisher = eventPublisher;
            this.nodeId = nodeId;
            this.resultFuture = resultFuture;
            this.requiredSpace = requiredSpace;
            this.chunkSize = chunkSize;
            startTime = timestamp;
        }

        @Override
        public void onFailure(@NotNull final Throwable throwable) {
            ErrorReporter.report(throwable);
            resultFuture.setException(throwable);
        }

        @Override
        public void onSuccess(@Nullable final List<ScopedKey> nodeResults) {

            // An empty or null result list means no node answered the trigger, which ends the
            // export with EXCEPTIONALLY.
            if (nodeResults == null || nodeResults.isEmpty()) {
                logger.debug("Data export aborted because triggering export failed");
                resultFuture.set(new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId));
            } else {
                final ImmutableMap.Builder<String, ScopedKey> successfulResultsBuilder = ImmutableMap.builder();
                boolean success = true;
                // fail if the result was not finished for any node
                final Set<DataExport> errorStates = new HashSet<>();
                // ALREADY_RUNNING counts as a failure here too. Two nodes with
                // ABORTED_BY_DISK_SPACE give that state; ABORTED_BY_DISK_SPACE together with
                // ALREADY_RUNNING gives EXCEPTIONALLY.
                for (final ScopedKey result : nodeResults) {
                    if (result.getState() != DataExport.FINISHED) {
                        logger.debug("Data export from node '{}' failed with status: {}.", result.getNodeId(), result.getState());
                        success = false;
                        errorStates.add(result.getState());
                    } else {
                        successfulResultsBuilder.put(result.getNodeId(), result);
                    }
                }

                if (!success) {
                    if (errorStates.size() == 1) {
                        resultFuture.set(new ScopedKey(errorStates.iterator().next(), 0L, nodeId));
                    } else {
                        resultFuture.set(new ScopedKey(DataExport.EXCEPTIONALLY, 0L, nodeId));
                    }
                    return;
                }

                // Includes this node's own zip size, and it is also reported as the size of the
                // FINISHED result.
                final long requiredStorageForAllFiles = nodeResults.stream().mapToLong(ScopedKey::getSize).sum();

                // The map is keyed by node id; if two results had the same id, Guava's build()
                // would throw.
                final ListenableFuture<Void> merge = transferNodeZips(successfulResultsBuilder.build(), startTime, requiredStorageForAllFiles);

                Futures.addCallback(merge, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable final Void resultContainer) {
                        try {
                            final long thisNodeStartTime = System.currentTimeMillis();
                            // Merge the zip files of all nodes
                            exportCleaner.mergeNodeZips(startTime);
                            logger.debug("Merging zip files from all nodes successful after {}ms.", System.currentTimeMillis() - thisNodeStartTime);
                            logger.info("Data export finished successful after {}ms.", System.currentTimeMillis() - startTime);
                            resultFuture.set(new ScopedKey(DataExport.FINISHED, requiredStorageForAllFiles, nodeId));
                        } catch (final @NotNull Exception e) {
                            resultFuture.setException(e);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable) {
                        ErrorReporter.report(throwable);
                        resultFuture.setException(throwable);
                    }
                }, MoreExecutors.directExecutor());
            }
        }

        /**
         * Free space minus the incoming bytes must still reach the threshold: 10000 free, 3000
         * incoming and a 5000 threshold leave 7000, so the transfer goes ahead. Only other nodes
         * with a non-zero size are asked for their zips.
         */
        private @NotNull ListenableFuture<Void> transferNodeZips(final @NotNull ImmutableMap<String, ScopedKey> nodeResults, final long timestamp, final long requiredStorage) {

            // check free disk space, to see if copying over zip files is still possible
            final boolean isEnoughSpace = (storage.getBackupFolder().getFreeSpace() - requiredStorage) >= requiredSpace;

            if (!isEnoughSpace) {
                return Futures.immediateFailedFuture(NoDiskSpaceException.INSTANCE);
            }

            final Set<String> otherClusterNodes = new HashSet<>(clusterNodes.getNodeIds());

            // This node's zip is already local, so it is not downloaded.
            otherClusterNodes.remove(nodeId);

            final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (final String remoteNodeId : otherClusterNodes) {
                final ScopedKey scopedKey = nodeResults.get(remoteNodeId);
                // don't send a request if the response reported a size of zero
                if (scopedKey != null && scopedKey.getSize() != 0) {
                    builder.add(transferNodeZip(scopedKey, remoteNodeId, timestamp));
                }
            }

            // Completes when all transfers complete; with no transfers it completes at once.
            return FutureUtils.allAsVoid(builder.build());
        }


        private @NotNull ListenableFuture<Void> transferNodeZip(final @NotNull ScopedKey scopedKey,
                                                               final @NotNull String remoteNodeId,
                                                               final long timestamp
        ) {
            // The number of chunks to read: a 2500-byte zip with 1000-byte chunks gives 3.
            final int readNow = (int) (scopedKey.getSize() / chunkSize) + 1;
            final AtomicInteger readCount = new AtomicInteger();
            final File rootFile = storage.getBackupFolder();
            final String folderDate = UiUtils.toLocalDateTime(timestamp).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // A path relative to the data folder, built from the backup folder's name, which the
            // remote node reads against.
            final String backupFolder = rootFile.getName() + File.separator + folderDate;
            // Requests chunk 0 and leaves the counter at 1; ChunkDownloadCallback continues from
            // there up to readNow chunks.
            final ListenableFuture<BackupFileResponse> fileRet = exporter.requestNodeBackup(backupFolder, readCount.getAndIncrement(), remoteNodeId);

            final SettableFuture<Void> mergeResult = SettableFuture.create();
            // Written as node.<id>.backup in the same dated folder, a name that listLocalBackups
            // skips and cleanupDirectory deletes.
            final String writeTo = rootFile.getAbsolutePath() + File.separator + folderDate + File.separator + "node." + remoteNodeId + ".backup";

            Futures.addCallback(fileRet, new ChunkDownloadCallback(exporter, mergeResult, null, backupFolder, eventPublisher, readNow, readCount, remoteNodeId, writeTo, timestamp, rootFile), MoreExecutors.directExecutor());
            return mergeResult;

        }
    }

    /**
     * Tells each exporter which kind of data it writes into the shared export folder.
     */
    public enum ExportedDataType {
        RETAINED_MESSAGE,
        CLIENT_SESSION,
        SHARED_SUBSCRIPTION
    }
}
