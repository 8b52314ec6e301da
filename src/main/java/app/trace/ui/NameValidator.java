/*
 * Validates a recording name on each value change, marks the field invalid and puts the first
 * broken rule in a status label. The checks run in this order: allowed characters, a minimum
 * length of 3 after trimming, then uniqueness through the recording service. A name that passes
 * all three clears the label and the invalid style.
 */
package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Label;

import util.UiUtils;

import app.tracing.recording.RecordingService;

import java.util.concurrent.atomic.AtomicBoolean;

public class NameValidator implements HasValue.ValueChangeListener<String> {
	private final Label statusLabel;
	private final Label nameField;
	private final AtomicBoolean changed;
	private final RecordingService recordings;

	public NameValidator(final Label statusLabel, final Label nameField, final AtomicBoolean changed,
			final RecordingService recordings) {
		this.statusLabel = statusLabel;
		this.nameField = nameField;
		this.changed = changed;
		this.recordings = recordings;
	}

	@Override
	public void valueChange(final HasValue.ValueChangeEvent<String> event) {
		// The form counts as edited whatever the validation result.
		changed.set(true);
		if (event.getComponent().getUI() != null) {
			UiUtils.executeScript(event.getComponent().getUI(), "return false;");
		}

		final String name = event.getValue().trim();
		// Because of the star, the pattern also matches an empty string, so a blank name reaches
		// the length check; "ab" passes the pattern but fails on length.
		final String regex = "^[a-zA-Z0-9\\-_]*$";

		if (!name.matches(regex)) {
			statusLabel.setValue("A name may only contain letters, numbers, dashes and underscores");
			nameField.addStyleName("hmq-invalid-field");
		} else if (name.length() < 3) {
			statusLabel.setValue("Name to short: A name needs at least 3 characters");
			nameField.addStyleName("hmq-invalid-field");
		} else if (recordings.findRecording(name).isPresent()) {
			statusLabel.setValue("Name already exists. Please choose another");
			nameField.addStyleName("hmq-invalid-field");
		} else {
			nameField.removeStyleName("hmq-invalid-field");
			statusLabel.setValue("");
		}
	}
}
