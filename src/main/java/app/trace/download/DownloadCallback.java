/*
 * Restores the download button and popup after the zip future from TraceDownloadPopup completes,
 * whether it succeeds, is cancelled or fails. Each callback first updates the download registry or
 * posts a failure event, then calls restoreUi.
 */
package app.trace.download;

import util.UiUtils;

import dialogs.ActionPopup;
import events.DownloadFailedEvent;
import events.EventBus;
import downloads.DownloadRegistry;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCallback implements FutureCallback<Object> {
	private static final Logger logger = LoggerFactory.getLogger(DownloadCallback.class);

	@NotNull
	private final Button button;

	@NotNull
	private final ActionPopup popup;

	/**
	 * Shared with TraceDownloadPopup, which sets it when the popup is closed mid-zip or the
	 * session is gone; only onSuccess reads it.
	 */
	@NotNull
	private final AtomicBoolean cancelled;

	@NotNull
	private final DownloadRegistry downloadRegistry;

	@NotNull
	private final EventBus eventBus;

	@NotNull
	private final UI ui;

	@NotNull
	private final String downloadId;

	@NotNull
	private final String recordingName;

	public DownloadCallback(
			final @NotNull Button button,
			final @NotNull ActionPopup popup,
			final @NotNull AtomicBoolean cancelled,
			final @NotNull DownloadRegistry downloadRegistry,
			final @NotNull EventBus eventBus,
			final @NotNull UI ui,
			final @NotNull String downloadId,
			final @NotNull String recordingName) {
		this.button = button;
		this.popup = popup;
		this.cancelled = cancelled;
		this.downloadRegistry = downloadRegistry;
		this.eventBus = eventBus;
		this.ui = ui;
		this.downloadId = downloadId;
		this.recordingName = recordingName;
	}

	@Override
	public void onSuccess(final @Nullable Object ignore) {
		// A success leaves the registry untouched unless the download was cancelled or the UI has
		// detached; both cases call setDownloading(downloadId, true).
		if (cancelled.get()) {
			downloadRegistry.setDownloading(downloadId, true);
		} else if (!ui.isAttached()) {
			downloadRegistry.setDownloading(downloadId, true);
		}
		restoreUi();
	}

	@Override
	public void onFailure(final Throwable error) {
		// A CancellationException is only logged. Any other error posts a DownloadFailedEvent with
		// this id, which the popup's subscriber matches in order to show its error.
		if (error instanceof CancellationException) {
			logger.debug("Download of '{}' canceled ", recordingName);
			downloadRegistry.setDownloading(downloadId, true);
		} else {
			logger.debug("Download of '{}' failed", recordingName, error);
			eventBus.post(new DownloadFailedEvent(downloadId, "Please close popup, reload page and try again.", null));
		}
		restoreUi();
	}

	private void restoreUi() {
		final VaadinSession session = ui.getSession();
		// Runs on an executor thread, so UI changes are made under the session lock; with no
		// session nothing is restored.
		if (session != null) {
			session.lock();
			try {
				// cleanup UI
				button.setEnabled(true);
				popup.removeStyleName("hmq-trace-download-popup-loading");
				UiUtils.executeScript(ui, "return;");
				ui.push();
			} finally {
				session.unlock();
			}
		}
	}
}
