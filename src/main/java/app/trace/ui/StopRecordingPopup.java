/*
 * Asks the user to confirm stopping a trace recording. The popup is built once in the constructor
 * and reused, and each click only adds, centers and raises it. Pressing Stop writes an audit
 * entry, stops the recording through the recording service and reloads the page.
 */
package app.trace.ui;

import dialogs.ActionPopup;

import audit.AuditLog;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;

import annotations.Nullable;

public class StopRecordingPopup implements Button.ClickListener {
	private final UI ui;
	
	private final ActionPopup popup;

	private final TraceRecording recording;

	private final RecordingService recordings;

	@VisibleForTesting
	Button stopButton;

	public StopRecordingPopup(final UI ui, final TraceRecording recording, final RecordingService recordings) {
		this.ui = ui;
		this.recording = recording;
		this.recordings = recordings;

		popup = new ActionPopup(ui, "Stop Trace Recording?");

		buildLayout();
	}

	@Override
	public void buttonClick(final @Nullable Button.ClickEvent event) {
		// The event is never read, so a null event is allowed.
		ui.addWindow(popup);
		popup.center();
		popup.bringToFront();
	}

	private void buildLayout() {
		stopButton = popup.getPrimaryButton();
		stopButton.setIcon(FontAwesome.STOP);
		stopButton.setCaption("Stop");
		stopButton.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(final Button.ClickEvent event) {
				AuditLog.log(UI.getCurrent(), "Stopped trace recording \"{}\"", recording.getClientConfig().getName());
				recordings.stopRecording(recording);
				// The reload replaces the whole page, popup included, so the popup is never closed
				// explicitly.
				ui.getPage().reload();
			}
		});
		popup.getContentLayout().addComponent(new Label("Do you want to stop this trace recording?", ContentMode.HTML));
	}

	@VisibleForTesting
	Window getWindow() {
		return popup;
	}
}
