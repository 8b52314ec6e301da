/*
 * Handles a click on a cancel button by disabling that button, asking the backup service to
 * cancel, and reacting when the returned future completes. On success it writes an audit entry,
 * re-enables the button and swaps the progress layout back to the idle layout. On failure it
 * reports and logs the error and only re-enables the button. Both callbacks use the direct
 * executor, so they run on whichever thread completes the future and must take the Vaadin session
 * lock before touching components.
 */
package ui.backup;

import annotations.NotNull;
import annotations.Nullable;

import app.backup2.BackupService;

import audit.AuditLog;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import errors.ErrorReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelBackupListener implements Button.ClickListener {

  private static final @NotNull Logger logger = LoggerFactory.getLogger(CancelBackupListener.class);

  private final @NotNull UI ui;
  private final @NotNull BackupService backupService;
  private final @NotNull VerticalLayout idleLayout;
  private final @NotNull VerticalLayout progressLayout;

  public CancelBackupListener(
      final @NotNull UI ui,
      final @NotNull BackupService backupService,
      final @NotNull VerticalLayout idleLayout,
      final @NotNull VerticalLayout progressLayout) {
    this.ui = ui;
    this.backupService = backupService;
    this.idleLayout = idleLayout;
    this.progressLayout = progressLayout;
  }

  @Override
  public void buttonClick(final @NotNull Button.ClickEvent event) {
    // Disabling first keeps further clicks from sending more cancel requests while one is still
    // pending.
    event.getButton().setEnabled(false);
    Futures.addCallback(
        backupService.cancelBackup(),
        new FutureCallback<Void>() {

          @Override
          public void onSuccess(final @Nullable Void result) {
            // A detached UI has no session, so there is nothing left to update and the callback
            // returns without logging the audit entry.
            final VaadinSession vaadinSession = ui.getSession();
            if (vaadinSession == null) {
              return;
            }
            // This thread is not a Vaadin request thread, so the session lock is required before
            // changing component state.
            vaadinSession.lock();
            try {
              AuditLog.log(ui, "Backup aborted");
              event.getButton().setEnabled(true);
              idleLayout.setVisible(true);
              progressLayout.setVisible(false);
            } finally {
              vaadinSession.unlock();
            }
          }

          @Override
          public void onFailure(final @NotNull Throwable t) {
            ErrorReporter.report(t);
            logger.debug("Cancellation of backup failed: ", t);
            final VaadinSession vaadinSession = ui.getSession();
            if (vaadinSession == null) {
              return;
            }
            vaadinSession.lock();
            try {
              // Only the button is restored, so the progress layout stays visible after a failed
              // cancel.
              event.getButton().setEnabled(true);
            } finally {
              vaadinSession.unlock();
            }
          }
        },
        MoreExecutors.directExecutor());
  }
}
