/*
 * Receives the cluster version check started by BackupView.checkVersionAndBuild and finishes
 * building the view from it. A null result or a failure shows a reload message; a true result
 * calls showContent with no entries and canCreateBackups false, and a false result first lists the
 * stored backups on the view's executor and then shows the full content. Each UI change takes the
 * session lock and pushes, and returns quietly when the UI is detached. showContent also replays a
 * backup or import already running by calling the view's handlers with events built from service
 * state.
 */
package bS;

import annotations.NotNull;
import annotations.Nullable;

import backup.event.ImportStartedEvent;
import backup.events.BackupProgressEvent;
import backup.events.BackupTriggeredEvent;

import backupdata.BackupEntry;

import errors.ErrorReporter;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

/**
 * Holds the layouts from load(); contentLayout and loadingLayout are the same objects as the
 * view's fields.
 */
class VersionCheckCallback implements FutureCallback<Boolean> {

    final BackupView view;
    final UI ui;
    final CssLayout rootLayout;
    final VerticalLayout contentLayout;
    final VerticalLayout loadingLayout;

    VersionCheckCallback(
            final BackupView view,
            final UI ui,
            final CssLayout rootLayout,
            final VerticalLayout contentLayout,
            final VerticalLayout loadingLayout) {
        this.view = view;
        this.ui = ui;
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.loadingLayout = loadingLayout;
    }

    /**
     * A null answer is handled like a failed check.
     */
    public void onVersionChecked(@Nullable final Boolean canCreateBackups) {
        if (canCreateBackups == null) {
            showCreationError();
            return;
        }

        if (canCreateBackups) {
            // a true result shows the minimum version notice instead of the backup content
            showContent(null, false);
            return;
        }
        final ListenableFuture<List<BackupEntry>> listFuture;
        // Backups are listed only on this path, and the list callback runs on the view's
        // background executor.
        listFuture = view.backupService.listBackups();
        Futures.addCallback(listFuture, new FutureCallback<List<BackupEntry>>() {

            public void onListLoaded(@Nullable final List<BackupEntry> backupEntries) {
                if (backupEntries == null) {
                    showCreationError();
                    return;
                }
                showContent(backupEntries, true);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                ErrorReporter.report(t);
                BackupView.LOG.debug("Exception thrown at list all exports request: ", t);
                showCreationError();
            }

            @Override
            public void onSuccess(@Nullable final List<BackupEntry> result) {
                onListLoaded(result);
            }
        }, view.executor);
    }

    /**
     * Builds the content under the session lock, puts the view into the state of any work already
     * running, attaches contentLayout to the root and swaps it in for the loading layout.
     */
    private void showContent(@Nullable final List<BackupEntry> backupEntries, final boolean canCreateBackups) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;

        }
        session.lock();
        try {
            view.buildBackupContent(backupEntries, canCreateBackups);
            // if backup or import in progress show corresponding loading screen
            if (view.backupService.isBackupInProgress()) {
                // Replays a local backup; the start event sets progressTotal and must come first
                // because onBackupProgress ignores events while that total is 0. With 3 nodes and
                // 1 pending the panel shows 2 of 3 done, 66%.
                view.onRemoteBackupStarted(
                        new BackupTriggeredEvent(view.backupService.getBackupStartTime(), view.backupService.getBackupNodeCount()));
                view.onBackupProgress(new BackupProgressEvent(view.backupService.getPendingNodeCount()));
            } else if (view.backupService.isRemoteBackupInProgress()) {
                // A backup running elsewhere is replayed with node count 0, which shows the
                // generic notice without figures.
                view.onRemoteBackupStarted(
                        new BackupTriggeredEvent(view.backupService.getBackupStartTime(), 0));
            } else if (view.importService.isImportInProgress() || view.importService.isImportPending()) {
                // A pending import also shows the import progress panel.
                view.onImportStarted(ImportStartedEvent.create());
            }
            rootLayout.addComponent(contentLayout);
            rootLayout.setId(BackupView.ID);
            loadingLayout.setVisible(false);
            contentLayout.setVisible(true);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {
        ErrorReporter.report(t);
        BackupView.LOG.debug("Cluster node version checks failed: ", t);
        showCreationError();
    }

    /**
     * Replaces the loading layout with a reload message; used when the version check fails or
     * returns null and when the backup listing fails or returns null.
     */
    private void showCreationError() {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            contentLayout.addComponent(new Label("Creation of view failed. Please reload page"));
            rootLayout.addComponents(contentLayout);
            rootLayout.setId(BackupView.ID);
            loadingLayout.setVisible(false);
            contentLayout.setVisible(true);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onSuccess(@Nullable final Boolean canCreateBackups) {
        onVersionChecked(canCreateBackups);
    }
}
