/*
 * Fetches a backup file from the cluster node that holds it into a per-backup temporary folder and
 * yields the local path. download first checks that the node is still in the cluster, that the
 * temp folders are writable and that disk space suffices. If a check fails, it posts a
 * BackupFailedEvent and returns a future of null. Otherwise it posts a BackupStartEvent, registers
 * a BackupDownload under the backup id and requests chunk 0, leaving later chunks to
 * ChunkDownloadCallback. Success schedules deletion of the temp folder after a delay; failure
 * deletes it at once.
 */
package backup;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.BackupCleanupHandler;

import app.config.ConfigReader;

import app.export.BackupFileRequest;

import backupdata.BackupEntry;

import events.BackupFailedEvent;

import events.BackupStartEvent;

import channel.Channel2;

import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import controlcenter.executor.CallbackExecutorQualifier;

import download.Download;

import events.EventBus;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.Qualifier;

import handlers.ResponseHandler;

import scope.ClientScope;

import directories.BackupDirectories;

import backup.messages.BackupFileResponse;

import backup.messages.ChunkDownloadCallback;

import util.UiUtils;

@LazySingleton
public class BackupDownloadService implements BackupDownloader, BackupCleanupHandler {

    public static final String BACKUP_NOT_FOUND = "Can not find backup";
    public static final String NODE_LEFT_CLUSTER = "The responsible node of the backup left the cluster";


    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloadService.class);

    @NotNull
    private final BackupDirectories backupStore;

    @NotNull
    private final DownloadRegistry downloadRegistry;

    @NotNull
    private final Channel2 clusterSender;

    @NotNull
    private final ClientScope clusterNodes;

    @NotNull
    private final ListeningScheduledExecutorService scheduler;

    @NotNull
    private final EventBus eventPublisher;

    @NotNull
    private final String nodeId;

    /**
     * Chunk size read from config; download uses it as the divisor when counting chunks.
     */
    private final int chunkMaxFileSize;
    /**
     * Extra free space demanded on top of the backup's size before a download may start.
     */
    private final long diskSpaceThreshold;

    /**
     * Root temp folder, the data folder plus "tmp". Each download writes into a subfolder named
     * after its backup id, and cleanUp deletes that subfolder.
     */
    @NotNull
    private final String tmpDirectory;
    /**
     * Counted in seconds, because the cleanup is scheduled with TimeUnit.SECONDS.
     */
    private final long cleanUpDelay;

    @Inject
    public BackupDownloadService(@NotNull final BackupDirectories backupStore,
                                 @NotNull final DownloadRegistry downloadRegistry,
                                 @NotNull final Channel2 clusterSender,
                                 @Qualifier @NotNull final ClientScope clusterNodes,
                                 @CallbackExecutorQualifier @NotNull final ListeningScheduledExecutorService scheduler,
                                 @NotNull final EventBus eventPublisher,
                                 @NotNull final NodeIdentity controlCenterInfo,
                                 @NotNull final ConfigReader controlCenterConfig) {
        this.backupStore = backupStore;
        this.downloadRegistry = downloadRegistry;
        this.clusterSender = clusterSender;
        this.clusterNodes = clusterNodes;
        this.scheduler = scheduler;
        this.eventPublisher = eventPublisher;

        nodeId = controlCenterInfo.getNodeId();
        chunkMaxFileSize = controlCenterConfig.getInt("data-backup.collect-chunk.max-file-size");
        diskSpaceThreshold = controlCenterConfig.getLong("data-backup.disk-space.threshold");
        tmpDirectory = backupStore.getDataFolder() + File.separator + "tmp";
        cleanUpDelay = controlCenterConfig.getLong("download.clean-up.delay");
    }

    @Override
    @NotNull
    public ListenableFuture<String> download(@NotNull final BackupEntry backupFile,
                                             @NotNull final String backupId) {

        // Checked against the node ids the cluster scope currently knows. A missing node means no
        // chunk can be fetched, so the caller gets a future completed with null rather than an
        // exception.
        final boolean nodeExists = clusterNodes.getNodeIds().contains(backupFile.getNodeId());
        if (!nodeExists) {
            LOGGER.debug("The responsible node of the backup file left the cluster. '{}'", backupFile.getNodeId());
            eventPublisher.post(new BackupFailedEvent(backupId, NODE_LEFT_CLUSTER, backupFile.getNodeId()));

            return Futures.immediateFuture(null);
        }

        final File rootTempDirectory = new File(tmpDirectory);
        // Fails when the folder is absent and mkdirs cannot create it, or when it exists but is
        // not writable. Because of the short-circuit, mkdirs is attempted only for a missing
        // folder.
        if ((!rootTempDirectory.exists() && !rootTempDirectory.mkdirs()) || !rootTempDirectory.canWrite()) {
            LOGGER.debug("Cannot write in temporary folder: {}", rootTempDirectory.getAbsolutePath());
            eventPublisher.post(new BackupFailedEvent(backupId, "Can not write temporary files", nodeId));

            return Futures.immediateFuture(null);
        }

        // make sure we have a temporary folder for the specific backup id
        final File tempDirectory = new File(tmpDirectory, backupId);
        // Same check for the backup's own subfolder. Different backup ids get separate subfolders,
        // and this subfolder is the unit that cleanUp removes.
        if ((!tempDirectory.exists() && !tempDirectory.mkdirs()) || !tempDirectory.canWrite()) {
            LOGGER.debug("Cannot write in temporary folder: {}", tempDirectory.getAbsolutePath());
            eventPublisher.post(new BackupFailedEvent(backupId, "Can not write temporary files", nodeId));

            return Futures.immediateFuture(null);
        }

        // For example, a 500 MB file with a 100 MB threshold needs 600 MB free. The sum can
        // overflow long and wrap to a negative value, which the < 0 test treats as not enough
        // space.
        final long requiredDiskSpace = backupFile.getSize() + diskSpaceThreshold;
        final long freeDiskSpace = tempDirectory.getFreeSpace();
        if (requiredDiskSpace < 0 || requiredDiskSpace > freeDiskSpace) {
            eventPublisher.post(new BackupFailedEvent(backupId, "Not enough disk space", nodeId));
            LOGGER.debug("Not enough disk space available. You need at least '{}' free disk space", UiUtils.formatBytes(requiredDiskSpace));

            return Futures.immediateFuture(null);
        }

        final SettableFuture<String> result = SettableFuture.create();
        final String backupPath = new File(tempDirectory, backupFile.getFileName()).getAbsolutePath();
        // Ceiling division: a size of 2500 with a chunk size of 1000 gives 2.5, rounded up to 3
        // chunks, and a size of 0 gives 0. A configured chunk size of 0 makes divide throw
        // ArithmeticException out of download.
        final int chunks = BigDecimal.valueOf(backupFile.getSize()).divide(BigDecimal.valueOf(chunkMaxFileSize), RoundingMode.CEILING).intValue();
        eventPublisher.post(new BackupStartEvent(backupId, backupFile.getSize(), chunks));

        // The download is keyed by backupId, so calling cancel with the backup id reaches it
        // through the registry.
        final BackupDownload download = new BackupDownload(backupId, backupFile.getFileName(), backupFile.getNodeId());
        register(download);

        Futures.addCallback(downloadChunks(backupFile, backupPath, download, chunks), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void value) {
                onDownloadComplete(value);
            }

            public void onDownloadComplete(@Nullable final Void value) {
                // Cleanup is scheduled before the result is set. It deletes the whole backup
                // subfolder, including backupPath, so whoever receives the path has cleanUpDelay
                // seconds to use the file.
                scheduleCleanup(download.getId());

                result.set(backupPath);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // in case of an error we do an immediate cleanup
                cleanUp(download.getId(), true);

                // The cleanUp call above deletes the partial chunks synchronously, then the
                // failure is passed on unchanged, so callers see the original cause.
                result.setException(t);
            }

            private void scheduleCleanup(@NotNull final String downloadId) {
                // The Boolean future returned by cleanUp is ignored, so a failed scheduled
                // deletion shows up only in the debug log.
                scheduler.schedule(() -> {
                    cleanUp(downloadId, true);
                }, cleanUpDelay, TimeUnit.SECONDS);
            }

        }, MoreExecutors.directExecutor());

        return result;
    }

    @Override
    public synchronized void cancel(@NotNull final String downloadId) {
        // The registry ignores unknown ids; for a known id it only sets the download's cancelled
        // flag.
        downloadRegistry.cancel(downloadId);
    }

    @Override
    public synchronized void register(@NotNull final BackupDownload download) {
        downloadRegistry.register(download);
    }

    @Override
    public synchronized void unregister(@NotNull final String downloadId, final boolean cleanUp) {
        // Only removes the registry entry; temporary files stay until cleanUp runs.
        downloadRegistry.remove(downloadId);
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> cleanUp(@NotNull final String backupId, final boolean keepFile) {

        try {
            final File backupDirectory = new File(tmpDirectory + File.separator + backupId);
            if (backupDirectory.exists()) {
                // deleteDirectory removes the folder recursively. A folder that is already gone
                // skips this step and still yields true.
                FileUtils.deleteDirectory(backupDirectory);
            }

        } catch (final IOException e) {
            LOGGER.debug("Can not delete temporary backup file directory: " + tmpDirectory + File.separator + backupId, e);
            // An IOException is logged at debug level and reported as a false result instead of
            // being thrown.
            return Futures.immediateFuture(false);
        }

        return Futures.immediateFuture(true);
    }


    @Override
    @NotNull
    public ListenableFuture<BackupFileResponse> requestBackupFile(@NotNull final String fileName, final int chunk, @NotNull final String nodeId) {

        // Each request names one file and one chunk index and goes to the given node. The reply is
        // typed as BackupFileResponse and passed through a ResponseHandler.
        final BackupFileRequest request = new BackupFileRequest(fileName, chunk);
        return clusterSender
                .send(request, nodeId, BackupFileResponse.class)
                .execute(new ResponseHandler());
    }

    /**
     * Download all chunks of the backup file from the specified node.
     *
     * @param backupFile the metadata of the backup file
     * @param backupPath the absolute file reference
     * @param download   the download descriptor
     * @param chunks     the total number of chunks
     */
    @NotNull
    private ListenableFuture<Void> downloadChunks(@NotNull final BackupEntry backupFile,
                                                  @NotNull final String backupPath,
                                                  @NotNull final Download download,
                                                  final int chunks) {

        // Shared with ChunkDownloadCallback as the next chunk index. The getAndIncrement below
        // sends index 0 and leaves 1 for the following request.
        final AtomicInteger chunk = new AtomicInteger();

        // Path on the remote node: the backup folder name, then the backup timestamp formatted as
        // yyyyMMdd-HHmmss, then the file name, joined with the platform separator.
        final String backupFileName =
                backupStore.getBackupFolder().getName() +
                        File.separator +
                        UiUtils.toDateTime(backupFile.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) +
                        File.separator +
                        backupFile.getFileName();

        // send the request to download the first chunk
        final ListenableFuture<BackupFileResponse> exportFuture = requestBackupFile(backupFileName, chunk.getAndIncrement(), backupFile.getNodeId());

        // Completed by ChunkDownloadCallback, not here; download's callback waits on it to succeed
        // or fail.
        final SettableFuture<Void> result = SettableFuture.create();
        // The callback is given the service, the shared counter, the chunk total, the remote file
        // name, the node id and the local target path.
        Futures.addCallback(
                exportFuture,
                new ChunkDownloadCallback(this, result, download, backupFileName, eventPublisher, chunks, chunk, backupFile.getNodeId(), backupPath, backupFile.getTimestamp(), backupStore.getBackupFolder()),
                MoreExecutors.directExecutor());
        return result;
    }

}
