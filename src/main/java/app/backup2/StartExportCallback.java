/*
 * Decides, after the replication check, whether a cluster-wide export may start on this node. It
 * aborts on a negative or missing answer, on a mismatch between cluster and backup node counts,
 * when an export is already running or when disk space is low. Once it has claimed the exporting
 * flag, it registers a completion listener and checks the minimum node version before calling
 * exportFromNodes.
 */
package app.backup2;

import backup.events.BackupFinishedEvent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import backup.messages.ScopedKey;

import errors.ErrorReporter;

import annotations.NotNull;
import annotations.Nullable;

class StartExportCallback implements FutureCallback<Boolean> {
    /**
     * The same future that startExport returned; every path here either completes it or passes it
     * on to exportFromNodes.
     */
    final SettableFuture future;
    final DataExportService service;

    StartExportCallback(DataExportService service, SettableFuture future) {
        this.service = service;
        this.future = future;
    }

    public void startExportIfAllowed(@Nullable final Boolean isAllowed) {
        // Return message if client session export not finished
        if (isAllowed == null || !isAllowed) {
            service.eventPublisher.post(BackupFinishedEvent.create());
            future.set(new ScopedKey(DataExport.ABORTED_BY_REPLICATION, 0L, service.nodeId));
            return;
        }

        // Check size of backup nodes and nodes in cluster, otherwise return fail message
        if (service.clusterNodes.getNodeIds().size() != service.backupNodes.getNodeIds().size()) {
            service.eventPublisher.post(BackupFinishedEvent.create());
            future.set(new ScopedKey(DataExport.ABORTED_BY_REPLICATION, 0L, service.nodeId));
            return;
        }

        // Refuses while a local export runs here, before claiming the cluster flag, so an
        // ALREADY_RUNNING result leaves exporting untouched.
        if (service.exportRunning.get()) {
            future.set(new ScopedKey(DataExport.ALREADY_RUNNING, 0L, service.nodeId));
            return;
        }

        // Only one caller can win this; a losing caller gets ALREADY_RUNNING and no finished
        // event.
        if (!service.exporting.compareAndSet(false, true)) {
            future.set(new ScopedKey(DataExport.ALREADY_RUNNING, 0L, service.nodeId));
            return;
        }

        // Fail with disk space error if available disk space is below threshold.
        final boolean isEnoughSpace = service.diskStorage.getBackupFolder().getFreeSpace() >= service.diskSpaceThreshold;
        if (!isEnoughSpace) {
            // Releases the claim, because the listener below is not yet registered and so would
            // not clear it.
            service.exporting.set(false);
            service.eventPublisher.post(BackupFinishedEvent.create());
            future.set(new ScopedKey(DataExport.ABORTED_BY_DISK_SPACE, 0L, service.nodeId));
            return;
        }

        // Registered before any async work, so every later completion clears exporting, posts the
        // finished event, broadcasts FINISHED once per run and resets exportTriggered for the next
        // export.
        future.addListener(()
                -> {
            service.exporting.set(false);
            service.eventPublisher.post(BackupFinishedEvent.create());
            //inform other nodes about finished export
            service.broadcastExportStatus(DataExport.FINISHED);
            service.exportTriggered.set(false);
        }, MoreExecutors.directExecutor());

        try {
            // checks if all nodes have at least the minimum required version
            Futures.addCallback(service.versionChecker.isReadyAsync("4.2.0"), new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable final Boolean otherVersionLower) {
                    if (otherVersionLower == null) {
                        DataExportService.logger.debug("Data export aborted because checking hivemq versions failed");
                        future.set(new ScopedKey(DataExport.EXCEPTIONALLY, 0L, service.nodeId));
                    } else if (otherVersionLower) {
                        DataExportService.logger.debug("Data export aborted because some cluster nodes do not have minimum required HiveMQ version: '{}'", "4.2.0");
                        future.set(new ScopedKey(DataExport.ABORTED_BY_MIN_VERSION, 0L, service.nodeId));
                    } else {
                        DataExportService.logger.info("Data export started.");
                        service.exportFromNodes(future);
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable) {
                    ErrorReporter.report(throwable);
                    future.setException(throwable);
                }
            }, MoreExecutors.directExecutor());
        } catch (final @NotNull Exception e) {
            future.setException(e);
        }
    }

    @Override
    public void onFailure(@NotNull Throwable throwable) {
        // A failed replication check fails the export future; exporting was never claimed on this
        // path.
        future.setException(throwable);
        ErrorReporter.report(throwable);
    }

    @Override
    public void onSuccess(@Nullable Boolean o) {
        startExportIfAllowed(o);
    }
}
