/*
 * Shows a popup that zips a trace recording in the background and then lets the user save the
 * archive. A click creates a fresh download id, opens the popup under the session lock and submits
 * a ZipDownloadTask. That task completes zipFuture from the zip service's own future, and a
 * DownloadCallback on zipFuture re-enables the triggering button. Failure and cancel events from
 * the event bus are matched against the current download id, so events from an earlier click are
 * ignored. The cancelled and errorShown flags are shared by the UI thread, executor threads and
 * the callbacks.
 */
package app.trace.download;

import app.tracing.recording.TraceRecording;

import download.DownloadService;

import audit.AuditLog;
import events.EventBus;
import events.DownloadFailedEvent;
import events.DownloadCancelEvent;
import dialogs.ActionPopup;

import ui.DownloadProgressExtension;
import util.UiUtils;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceDownloadPopup extends BasePopup implements Button.ClickListener {

	private static final Logger logger = LoggerFactory.getLogger(TraceDownloadPopup.class);

	private final String recordingName;
	private final UI ui;
	private final DownloadService traceService;
	private final ListeningExecutorService executor;

	@VisibleForTesting
	final ActionPopup downloadPopup;

	@VisibleForTesting
	Window.CloseListener closeListener;

	@VisibleForTesting
	Button saveButton;

	@VisibleForTesting
	Button cancelButton;

	private HorizontalLayout buttonBar;

	/**
	 * Created anew for each download; the close listener cancels work only while this is not done.
	 */
	@VisibleForTesting
	SettableFuture<Void> zipFuture;
	/**
	 * Assigned on the executor thread in ZipDownloadTask.run and cancelled with interruption by
	 * the close listener.
	 */
	private ListenableFuture<String> downloadFuture;

	private final AtomicBoolean cancelled;
	/**
	 * Lets each download show at most one failure; cleared at the start of every download.
	 */
	private final AtomicBoolean errorShown;

	private DownloadProgressExtension progressExtension;
	private final EventBus eventBus;

	public TraceDownloadPopup(final TraceRecording recording, final UI ui, final DownloadService traceService,
			final ListeningExecutorService executor, final EventBus eventBus) {
		super(ui);
		this.ui = ui;
		this.recordingName = recording.getClientConfig().getName();
		this.traceService = traceService;
		this.executor = executor;
		this.eventBus = eventBus;

		downloadPopup = new ActionPopup(ui, "Download Log Files");
		cancelled = new AtomicBoolean();
		errorShown = new AtomicBoolean();

		buildLayout();
	}

	@Subscribe
	public void onDownloadFailed(final @NotNull DownloadFailedEvent event) {
		final String id = event.getDownloadId();

		// Events carrying any other id, such as one from a previous click, are dropped.
		if (!downloadId.get().equals(id)) {
			return;
		}

		if (!errorShown.get()) {
			errorShown.set(true);

			showError(event.getMessage(), event.getNode());
			// Only the first failure of this download updates the labels and the service; later
			// failures are ignored.
			traceService.setDownloading(id, true);
		}
	}

	@Subscribe
	public void onDownloadCancelled(final @NotNull DownloadCancelEvent event) {
		if (!downloadId.get().equals(event.getDownloadId())) {
			return;
		}
		// Clears the shared cancelled flag, then removes and closes the popup under the session
		// lock, as the other handlers do for UI changes.
		cancelled.set(false);

		final VaadinSession session = ui.getSession();
		if (session != null) {
			session.lock();
			try {
				ui.removeWindow(downloadPopup);
				downloadPopup.close();
			} finally {
				session.unlock();
			}
		}
	}

	@Override
	public void buttonClick(final @NotNull Button.ClickEvent event) {
		// A new random id per click stops registry calls and events of an earlier download from
		// matching this one.
		downloadId.set(UUID.randomUUID().toString());
		startDownload(event.getButton());
	}

	private void startDownload(final Button button) {
		errorShown.set(false);

		final VaadinSession session = ui.getSession();
		if (session != null) {
			session.lock();
			try {
				button.setEnabled(false);
				// If the popup is already showing, the button stays disabled and no second zip
				// starts; the finally block still unlocks the session on this early return.
				if (downloadPopup.isAttached()) {
					return;
				}

				reset();

				// Undoes the layout that showError sets: Save goes to the right, visible but
				// disabled until the zip is ready, and Cancel goes to the left.
				buttonBar.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
				buttonBar.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
				saveButton.setVisible(true);
				saveButton.setEnabled(false);
				cancelButton.setCaption("Cancel");

				ui.addWindow(downloadPopup);
				downloadPopup.addStyleName("hmq-trace-download-popup-loading");
				if (downloadPopup.isAttached()) {
					downloadPopup.center();
					downloadPopup.bringToFront();
				}

				// Futures.addCallback is given the executor, so DownloadCallback runs off the
				// request thread and takes the session lock itself.
				zipFuture = SettableFuture.create();
				this.executor.submit(new ZipDownloadTask(zipFuture));
				Futures.addCallback(zipFuture,
						new DownloadCallback(button, downloadPopup, cancelled, traceService, eventBus, ui,
								downloadId.get(),
								recordingName),
						executor);
			} catch (final Exception e) {
				// If preparing fails, the button is re-enabled and the loading style removed so
				// the user can try again.
				logger.warn("Preparing download popup failed: ", e);
				button.setEnabled(true);
				downloadPopup.removeStyleName("hmq-trace-download-popup-loading");
				ui.push();
			} finally {
				session.unlock();
			}
		}
	}

	private void showError(final @NotNull String message, final @Nullable String node) {
		final VaadinSession session = ui.getSession();
		if (session != null) {
			session.lock();
			try {
				errorLabel.setValue("<b>Download Failed</b><br/>");
				errorLabel.addStyleName("hmq-error-label");
				// With a node, the message links to that node's dashboard view; for example node
				// n1 gives href '#!Dashboard/n1'.
				if (node != null) {
					messageLabel.setValue(
							message + " on node: <a target='_blank' href='#!Dashboard/" + node + "'>" + node + "</a>");
				} else {
					messageLabel.setValue(message);
				}
				progressBar.setVisible(false);
				progressLabel.setVisible(false);
				// Moves Close to the right and hides Save, the reverse of startDownload's layout.
				buttonBar.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
				buttonBar.setComponentAlignment(saveButton, Alignment.MIDDLE_LEFT);
				saveButton.setVisible(false);
				cancelButton.setCaption("Close");
				ui.push();
			} finally {
				session.unlock();
			}
		}
	}

	private void buildLayout() {
		// closing or cancelling the popup unregisters the download and posts a cancel event
		final CancelDownloadListener cancelListener = new CancelDownloadListener(downloadId, eventBus, traceService);
		// The same listener serves the title-bar close button and the Cancel button.
		downloadPopup.getCloseButton().addClickListener(cancelListener);

		downloadPopup.getTitleButton().setIcon(FontAwesome.DOWNLOAD);

		cancelButton = downloadPopup.getCancelButton();
		cancelButton.setCaption("Cancel");
		cancelButton.addClickListener(cancelListener);

		saveButton = downloadPopup.getPrimaryButton();
		saveButton.setCaption("Save");
		saveButton.setIcon(FontAwesome.DOWNLOAD);
		saveButton.setEnabled(false);

		buttonBar = downloadPopup.getButtonBar();
		final VerticalLayout layout = downloadPopup.getContentLayout();
		layout.addComponent(titleLabel);
		layout.addComponent(infoLabel);
		layout.addComponent(hintLabel);

		// The extension on Save receives the zip path later, through the listener added in
		// onZipReady.
		progressExtension = new DownloadProgressExtension();
		progressExtension.extend(saveButton);

		saveButton.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				AuditLog.log(UI.getCurrent(), "Downloaded trace recording \"{}\"", recordingName);
			}
		});

		downloadPopup.addStyleName("hmq-trace-download-popup");
		closeListener = new Window.CloseListener() {
			@Override
			public void windowClose(final Window.CloseEvent event) {
				// Closing while zipFuture is pending tells the service to cancel this id and
				// interrupts downloadFuture. It also sets cancelled so that DownloadCallback
				// updates the registry. Closing after completion only resets the progress bar.
				if (zipFuture != null && !zipFuture.isDone()) {
					// zip is still running, so cancel it
					traceService.cancel(downloadId.get());

					if (downloadFuture != null) {
						downloadFuture.cancel(true);
					}

					cancelled.set(true);
				}

				// clean the progress bar
				progressBar.setValue(0f);
			}
		};
		downloadPopup.addCloseListener(closeListener);
	}

	/**
	 * Reads the id through the shared reference when clicked, so it acts on the download current
	 * at that moment.
	 */
	private static class CancelDownloadListener implements Button.ClickListener {
		private final AtomicReference<String> downloadId;
		private final EventBus eventBus;
		private final DownloadService traceService;

		CancelDownloadListener(final AtomicReference<String> id, final EventBus eventBus,
				final DownloadService traceService) {
			this.downloadId = id;
			this.eventBus = eventBus;
			this.traceService = traceService;
		}

		@Override
		public void buttonClick(final Button.ClickEvent event) {
			traceService.setDownloading(downloadId.get(), true);
			eventBus.post(new DownloadCancelEvent(downloadId.get()));
		}
	}

	private class ZipDownloadTask implements Runnable {
		private final SettableFuture<Void> future;

		ZipDownloadTask(final SettableFuture<Void> future) {
			this.future = future;
		}

		@Override
		public void run() {
			try {
				UiUtils.executeScript(ui, "return false;");
				cancelled.set(false);
				// cancelled is cleared before the zip starts. The service future's callback uses
				// directExecutor, so it runs on the thread that completes that future.
				downloadFuture = traceService.zip(recordingName, downloadId.get());
				Futures.addCallback(downloadFuture, new FutureCallback<String>() {
					@Override
					public void onSuccess(final @Nullable String path) {
						// A null path completes zipFuture without enabling Save.
						if (path == null) {
							future.set(null);
							return;
						}
						onZipReady(path);
						future.set(null);
					}

					@Override
					public void onFailure(final @NotNull Throwable error) {
						future.setException(error);
					}
				}, MoreExecutors.directExecutor());
				UiUtils.clearScript(ui);
			} catch (final Exception e) {
				logger.error("Creating trace recording download failed", e);
				future.setException(e);
			}
		}

		private void onZipReady(final String path) {
			traceService.setDownloading(downloadId.get(), false);

			final long length = new File(path).length();

			final VaadinSession session = ui.getSession();
			// With no session the UI is gone. Setting cancelled makes DownloadCallback's onSuccess
			// call setDownloading(id, true).
			if (session == null) {
				cancelled.set(true);
				return;
			}

			session.lock();
			try {
				// Replaces the "calculating..." placeholder with the file size formatted by
				// UiUtils.formatSize.
				sizeLabel.setValue(sizeLabel.getValue().replace("calculating...", UiUtils.formatSize(length)));
				progressBar.setValue(1f);
				progressLabel.setValue("100%");
				progressBar.removeStyleName("hmq-trace-zip-in-progress");
				progressBar.addStyleName("hmq-trace-zip-successful");
				cancelButton.setCaption("Close");

				progressExtension.addListener(new DownloadProgressExtension.ProgressListener() {
					@Override
					public void onSave() {
						// The path is given to the extension only when the user actually saves.
						progressExtension.setFile(path);
					}

					@Override
					public void onCancel() {
						eventBus.post(new DownloadCancelEvent(downloadId.get()));
					}
				});

				saveButton.setEnabled(true);
				ui.push();
			} finally {
				session.unlock();
			}
		}
	}
}
