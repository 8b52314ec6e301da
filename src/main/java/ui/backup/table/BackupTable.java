/*
 * Shows backup entries in a grid sorted newest first, with text columns for date, size and node,
 * and one button column each for download and delete. A download click disables its button and
 * asks the BackupDownloader for the file. On the executor, the callback then re-enables the button
 * and opens the returned path in a new browser window, holding the UI session lock. The table is
 * registered on the event bus only while attached, so BackupFailedEvent notifications reach it
 * only while it is on screen.
 */
package ui.backup.table;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.BackupService;

import audit.AuditLog;

import backup.BackupDownloader;

import backupdata.BackupEntry;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FileResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import errors.ErrorReporter;

import events.BackupFailedEvent;
import events.EventBus;

import logging.BackupLog;

import ui.backup.DeleteBackupListener;

import util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The stored backups of the cluster, newest first: start date, size, node, and per row a button that
 * downloads the file to the browser and one that deletes it (after confirmation).
 */
public class BackupTable extends Grid<BackupEntry> {

    /**
     * Used for session locking, page access and push from background callbacks, and handed to each
     * delete listener.
     */
    private final @NotNull UI ui;
    private final @NotNull EventBus eventBus;
    private final @NotNull BackupService backupService;
    private final @NotNull BackupDownloader downloader;
    /**
     * Runs the download callbacks and is shared with each delete listener.
     */
    private final @NotNull ListeningExecutorService executor;

    public BackupTable(
            final @NotNull UI ui,
            final @NotNull EventBus eventBus,
            final @NotNull BackupService backupService,
            final @NotNull BackupDownloader downloader,
            final @NotNull ListeningExecutorService executor,
            final @NotNull List<BackupEntry> entries) {
        this.ui = ui;
        this.eventBus = eventBus;
        this.backupService = backupService;
        this.downloader = downloader;
        this.executor = executor;
        setId("hmq-backup-table");
        setWidth("100%");
        setSelectionMode(SelectionMode.NONE);
        addColumn(entry -> UiUtils.formatDate(entry.getStartDate())).setCaption("Start Date");
        addColumn(entry -> UiUtils.formatSize(entry.getCompressedSize())).setCaption("Compressed Size");
        addColumn(BackupEntry::getNodeId).setCaption("Node");
        addComponentColumn(this::createDownloadButton).setCaption("Download");
        addComponentColumn(this::createDeleteButton).setCaption("Delete");
        setEntries(entries);
    }

    public void setEntries(final @NotNull List<BackupEntry> entries) {
        // Sorting a copy leaves the caller's list untouched. From input start dates 100, 300, 200,
        // the descending order gives 300, 200, 100.
        final List<BackupEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingLong(BackupEntry::getStartDate).reversed());
        setItems(sorted);
    }

    private @NotNull Button createDeleteButton(final @NotNull BackupEntry entry) {
        final Button button = new Button(FontAwesome.TRASH);
        button.addStyleName("hmq-backup-delete-button");
        button.setDescription("Delete " + entry.getFileName());
        // Each row gets its own listener bound to that entry, which does the deleting.
        button.addClickListener(new DeleteBackupListener(ui, backupService, entry, executor));
        return button;
    }

    private @NotNull Button createDownloadButton(final @NotNull BackupEntry entry) {
        final Button button = new Button(FontAwesome.DOWNLOAD);
        button.addStyleName("hmq-backup-download-button");
        button.setDescription("Download " + entry.getFileName());
        // The lambda captures this row's button, so the download disables and later re-enables
        // exactly that button.
        button.addClickListener(event -> download(entry, button));
        return button;
    }

    /**
     * Fetches the file from the node that holds it, then opens it in the browser. A failed fetch
     * ends with a null path; its reason comes as a {@link BackupFailedEvent}.
     */
    private void download(final @NotNull BackupEntry entry, final @NotNull Button button) {
        // Disabling first stops repeated clicks from starting a second download of the same entry
        // while one is running.
        button.setEnabled(false);
        AuditLog.logFormatted(ui, "Downloaded backup file \"{}\"", entry.getFileName());
        // The start date goes to the downloader as a decimal string alongside the entry.
        Futures.addCallback(
                downloader.download(entry, Long.toString(entry.getStartDate())),
                new FutureCallback<String>() {
                    @Override
                    public void onSuccess(final @Nullable String path) {
                        finish(path);
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable t) {
                        // Failures are reported and logged, then handled like a null path: the
                        // button comes back and nothing opens.
                        ErrorReporter.report(t);
                        BackupLog.logger.debug("Download of backup failed: ", t);
                        finish(null);
                    }

                    private void finish(final @Nullable String path) {
                        // The callback runs on the executor, outside any request. A null session
                        // means the UI has gone, so there is nothing left to update.
                        final VaadinSession session = ui.getSession();
                        if (session == null) {
                            return;
                        }
                        // Vaadin components may only be changed while the session lock is held.
                        // Unlocking in finally means an exception cannot leave the lock held.
                        session.lock();
                        try {
                            button.setEnabled(true);
                            if (path != null) {
                                ui.getPage().open(new FileResource(new File(path)), "_blank", false);
                            }
                            // Push sends changes made outside a request to the browser right away.
                            ui.push();
                        } finally {
                            session.unlock();
                        }
                    }
                },
                executor);
    }

    @Subscribe
    public void onDownloadFailed(final @NotNull BackupFailedEvent event) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // Shown on every table attached when the event is posted, since each table registers
            // separately.
            new Notification("Download failed", event.getMessage(), Notification.Type.WARNING_MESSAGE).show(ui.getPage());
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void attach() {
        super.attach();
        // Registering in attach and unregistering in detach keeps a removed table from receiving
        // events and stays balanced across re-attaches.
        eventBus.register(this);
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        super.detach();
    }
}
