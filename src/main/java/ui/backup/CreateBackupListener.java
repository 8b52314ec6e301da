/*
 * Opens a confirmation popup that lists what a backup contains, and starts the backup when the
 * popup's primary button is clicked. On confirmation it closes the popup, shows the progress
 * layout in place of the start layout and writes an audit entry. It then requests a backup and
 * waits for the returned future. When that future completes, it builds a result dialog whose
 * message is chosen from the result's state, and shows it under the session lock. The popup
 * content is built once in the constructor, so every click on the outer button reopens the same
 * popup.
 */
package ui.backup;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.BackupService;

import audit.AuditLog;

import layouts.StyledVerticalLayout;

import dialogs.ActionPopup;
import dialogs.ResultDialog;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import util.UiUtils;

import backup.messages.ScopedKey;

import errors.ErrorReporter;

public class CreateBackupListener implements Button.ClickListener {

  /**
   * These texts are package-visible so tests can compare them with the labels added to the result
   * dialog.
   */
  @VisibleForTesting
  static final @NotNull String internalErrorMessage = "Backup failed by an internal error.";

  @VisibleForTesting
  static final @NotNull String successMessage = "Backup created successfully.";

  @VisibleForTesting
  static final @NotNull String canceledMessage =
      "Backup canceled by an administrative user action.";

  @VisibleForTesting
  static final @NotNull String shutdownMessage =
      "Backup failed because one ore more cluster nodes are shutting down.";

  @VisibleForTesting
  static final @NotNull String alreadyRunningMessage =
      "Backup failed because another backup is currently in progress.";

  @VisibleForTesting
  static final @NotNull String diskSpaceMessage =
      "Backup failed because one ore more cluster nodes ran out of disk space.";

  @VisibleForTesting
  static final @NotNull String replicationMessage =
      "Backup failed because data replication is in progress.";

  private final @NotNull UI ui;

  /**
   * Package-visible so tests can reach the popup and click its primary button.
   */
  @VisibleForTesting final @NotNull ActionPopup dialog;

  private final @NotNull BackupService backupService;
  private final @NotNull VerticalLayout startLayout;
  private final @NotNull VerticalLayout progressLayout;

  public CreateBackupListener(
      final @NotNull UI ui,
      final @NotNull BackupService backupService,
      final @NotNull VerticalLayout startLayout,
      final @NotNull VerticalLayout progressLayout) {
    this.ui = ui;
    this.dialog = new ActionPopup(ui, "Create Backup?");
    this.backupService = backupService;
    this.startLayout = startLayout;
    this.progressLayout = progressLayout;
    // This must run after the dialog is assigned above, because it fills that dialog's primary
    // button and content layout.
    createComponents();
  }

  private void createComponents() {
    final Button createButton = dialog.getPrimaryButton();
    createButton.setCaption("Create Now");
    // The backup starts only from this confirm button; the listener's own buttonClick just opens
    // the popup.
    createButton.addClickListener(this::handleCreateClick);

    final VerticalLayout messageLayout = new StyledVerticalLayout();
    messageLayout.setSizeFull();
    messageLayout.setSpacing(true);
    final Label label1 = new Label("The following data is backed up:", ContentMode.HTML);
    final String htmlList1 =
        "<ul>"
            + "<li>Client Session Data (only for persistent)"
            + "<ul>"
            + "<li>Subscriptions</li>"
            + "<li>Shared Subscriptions</li>"
            + "<li>Queued Messages</li>"
            + "<li>In-flight Messages</li>"
            + "<li>Session Attributes</li>"
            + "</ul>"
            + "</li>"
            + "<li>Retained Messages</li>"
            + "<li>Shared Subscription Queues</li>"
            + "</ul>";
    // HTML content mode makes the nested list markup render as bullet lists instead of literal
    // text.
    final Label label2 = new Label(htmlList1, ContentMode.HTML);
    label2.setStyleName("hmq-help-list");
    // HTML mode here lets the break tag split the sentence over two lines.
    final Label label3 =
        new Label(
            "The backup process is automatically cancelled, if a network split occurs, "
                + "</br>"
                + "a new node joins or nodes in the cluster leave during the backup.",
            ContentMode.HTML);
    final Label label4 =
        new Label("Please make sure that you have at least 1 GB disk space to store the backup.");
    final Label label5 = new Label("Are you sure you want to start the backup now?");

    messageLayout.addComponents(label1, label2, label3, label4, label5);

    dialog.getContentLayout().addComponent(messageLayout);
  }

  @Override
  public void buttonClick(final @NotNull Button.ClickEvent event) {
    // Open the confirmation popup
    dialog.show();
  }

  private void handleCreateClick(final Button.ClickEvent event) {
    UiUtils.refreshUi(ui);

    // Remove the subwindow
    dialog.close();
    // The layouts are switched before the backup is requested, so the progress view is already
    // showing while the future is pending.
    startLayout.setVisible(false);
    progressLayout.setVisible(true);

    AuditLog.log(ui, "Created new backup");

    // The returned future completes with the result of the backup process.
    Futures.addCallback(
        backupService.createBackup(),
        new FutureCallback<ScopedKey>() {

          @Override
          public void onSuccess(final @Nullable ScopedKey result) {
            showResult(result);
          }

          @Override
          public void onFailure(final @NotNull Throwable t) {
            ErrorReporter.report(t);
            // A failed future is passed on as a null result, so it gets the internal error text
            // and the warning icon.
            showResult(null);
          }

          private void showResult(final @Nullable ScopedKey result) {
            // ------------------------------------------------------------------
            // Creates a dialog showing the result of the backup process
            // ------------------------------------------------------------------

            final ResultDialog resultDialog = new ResultDialog(ui, "Backup Finished");
            final VerticalLayout resultLayout = resultDialog.getContentLayout();

            // A null value covers both a failed future and a successful one that completed with
            // null.
            if (result == null) {
              resultDialog.getTitleLabel().setIcon(FontAwesome.WARNING);
              resultLayout.addComponent(new Label(internalErrorMessage));
            } else {
              // Each listed state adds exactly one label; a state that reaches default adds none,
              // so the dialog opens with an empty body.
              switch (result.getState()) {
                case FINISHED:
                  resultLayout.addComponent(new Label(successMessage));
                  break;
                case ABORTED_BY_CANCEL:
                  resultLayout.addComponent(new Label(canceledMessage));
                  break;
                case ABORTED_BY_SHUTDOWN:
                  resultLayout.addComponent(new Label(shutdownMessage));
                  break;
                case ALREADY_RUNNING:
                  resultLayout.addComponent(new Label(alreadyRunningMessage));
                  break;
                case ABORTED_BY_DISK_SPACE:
                  resultLayout.addComponent(new Label(diskSpaceMessage));
                  break;
                case ABORTED_BY_REPLICATION:
                  resultLayout.addComponent(new Label(replicationMessage));
                  break;
                case EXCEPTIONALLY:
                  resultLayout.addComponent(new Label(internalErrorMessage));
                  break;
                default:
                  break;
              }
            }

            // Without a session the dialog is built but never shown, because the UI is detached.
            final VaadinSession vaadinSession = ui.getSession();
            if (vaadinSession == null) {
              return;
            }
            // The lock is held only for showing the dialog and pushing; the labels above are added
            // before it is taken.
            vaadinSession.lock();
            try {
              resultDialog.show();
              // No browser request caused this update, so a server push is needed to send the new
              // dialog to the client.
              ui.push();
            } finally {
              vaadinSession.unlock();
            }
          }
        },
        MoreExecutors.directExecutor());
  }
}
