package app.trace.ui;

import app.tracing.recording.RecordingService;
import app.tracing.recording.TraceRecording;

import audit.AuditLog;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

/**
 * Removes a recording (a running one is stopped on removal) and reloads the page to show the rest.
 */
public class DeleteTraceRecordingListener implements Button.ClickListener {
	private final UI ui;
	private final RecordingService recordings;
	private final TraceRecording recording;

	public DeleteTraceRecordingListener(final UI ui, final RecordingService recordings, final TraceRecording recording) {
		this.ui = ui;
		this.recordings = recordings;
		this.recording = recording;
	}

	@Override
	public void buttonClick(final Button.ClickEvent event) {
		AuditLog.log(UI.getCurrent(), "Deleted trace recording \"{}\"", recording.getClientConfig().getName());
		recordings.removeRecording(recording);
		ui.getPage().reload();
	}
}
