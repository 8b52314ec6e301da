/*
 * Shows a confirmation popup for deleting one backup entry, with that entry's start date and
 * compressed size. Confirming writes an audit entry and asks the backup service to delete the
 * backup identified by its start date and file. When the future completes, success reloads the
 * page and failure reports the error and closes the popup. The callbacks run on the supplied
 * executor rather than a request thread, so each one takes the Vaadin session lock before touching
 * the UI.
 */
package ui.backup;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.BackupService;

import audit.AuditLog;

import app.mqtt.packet.KeyLabel;
import app.mqtt.packet.Spacer;
import app.mqtt.packet.ValueLabel;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import dialogs.ActionPopup;

import backupdata.BackupEntry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import util.UiUtils;

import logging.BackupLog;

import errors.ErrorReporter;

public class DeleteBackupListener implements Button.ClickListener {

  /**
   * Package-visible so tests can reach the popup and trigger its delete button.
   */
  @VisibleForTesting final @NotNull ActionPopup dialog;

  private final @NotNull BackupEntry backup;
  private final @NotNull ListeningExecutorService executor;
  private final @NotNull UI ui;
  private final @NotNull BackupService backupService;

  public DeleteBackupListener(
      final @NotNull UI ui,
      final @NotNull BackupService backupService,
      final @NotNull BackupEntry backup,
      final @NotNull ListeningExecutorService executor) {
    this.ui = ui;

    this.dialog = new ActionPopup(ui, "Delete Backup?");
    this.backupService = backupService;
    this.backup = backup;
    this.executor = executor;
    // The popup text is built once from the entry given here, so it shows the date and size as
    // they were at construction.
    createConfirmPopUp();
  }

  @Override
  public void buttonClick(final @Nullable Button.ClickEvent event) {
    // Open the confirmation popup
    dialog.show();
  }

  private void createConfirmPopUp() {
    final VerticalLayout layout = dialog.getContentLayout();

    final Label descriptionLabel =
        new Label("<b>Do you want to delete this backup?</b>", ContentMode.HTML);

    final HorizontalLayout infoLayout = new StyledHorizontalLayout();
    final KeyLabel startDateKeyLabel = new KeyLabel("Start Date:");
    final ValueLabel startDateValueLabel = new ValueLabel(UiUtils.formatDate(backup.getStartDate()));

    final KeyLabel sizeKeyLabel = new KeyLabel("Compressed Size:");
    final ValueLabel sizeValueLabel = new ValueLabel(UiUtils.formatSize(backup.getCompressedSize()));
    // Both key/value columns are expanded, so they share the row's width evenly.
    infoLayout.addComponentsAndExpand(
        new StyledVerticalLayout(startDateKeyLabel, startDateValueLabel),
        new StyledVerticalLayout(sizeKeyLabel, sizeValueLabel));

    layout.addComponents(descriptionLabel, new Spacer(), infoLayout);
    final Button delete = dialog.getPrimaryButton();
    delete.setCaption("Delete");
    delete.addStyleName("hmq-red-border-button");
    delete.setIcon(FontAwesome.TRASH);
    delete.addClickListener(this::handleDeleteClick);
  }

  private void handleDeleteClick(final Button.ClickEvent event) {
    // The audit entry is written before deletion is requested, so it is recorded even when the
    // deletion fails.
    AuditLog.logFormatted(ui, "Deleted backup file \"{}\"", backup.getFileName());

    // On success the page is reloaded; on failure the popup is closed.
    Futures.addCallback(
        backupService.deleteBackup(backup.getStartDate(), backup.getFile()),
        new FutureCallback<Boolean>() {

          @Override
          public void onSuccess(final @Nullable Boolean result) {
            // The Boolean result is not inspected, so any normal completion, including false or
            // null, reloads the page.
            final VaadinSession vaadinSession = ui.getSession();
            if (vaadinSession == null) {
              return;
            }
            vaadinSession.lock();
            try {
              // The reload replaces the whole page, so the popup does not need to be closed here;
              // push is needed because this runs outside a browser request.
              ui.getPage().reload();
              ui.push();
            } finally {
              vaadinSession.unlock();
            }
          }

          @Override
          public void onFailure(final @NotNull Throwable t) {
            // Reporting and logging happen before the session check, so a failure is recorded even
            // when the UI is already gone.
            ErrorReporter.report(t);
            BackupLog.logger.debug("Deletion of backup failed: ", t);
            UiUtils.refreshUi(ui);
            final VaadinSession vaadinSession = ui.getSession();
            // A closed UI has no session and no popup to close.
            if (vaadinSession == null) {
              return;
            }
            vaadinSession.lock();
            try {
              // The popup is closed only on failure, which leaves the user on the unchanged page.
              dialog.close();
            } finally {
              vaadinSession.unlock();
            }
          }
        },
        executor);
  }
}
