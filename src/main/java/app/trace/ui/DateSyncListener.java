package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Label;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the start and end of a new recording together whenever one of them changes: both must be
 * set, the start must lie before the end and the end in the future. The message goes below the
 * changed field; a valid pair clears the messages of both fields. The start button is only enabled
 * for a valid pair. Any change marks the view busy.
 */
public class DateSyncListener implements HasValue.ValueChangeListener<LocalDateTime> {
	private final Label label;
	private final DateTimeField otherField;
	private final Label validationLabel;
	private final Label otherLabel;
	private final Label otherValidationLabel;
	private final Button startButton;
	private final boolean isStart;
	private final AtomicBoolean busy;

	public DateSyncListener(final Label label, final DateTimeField otherField, final Label validationLabel,
			final Label otherLabel, final Label otherValidationLabel, final Button startButton, final boolean isStart,
			final AtomicBoolean busy) {
		this.label = label;
		this.otherField = otherField;
		this.validationLabel = validationLabel;
		this.otherLabel = otherLabel;
		this.otherValidationLabel = otherValidationLabel;
		this.startButton = startButton;
		this.isStart = isStart;
		this.busy = busy;
	}

	@Override
	public void valueChange(final HasValue.ValueChangeEvent<LocalDateTime> event) {
		busy.set(true);
		final LocalDateTime start = isStart ? event.getValue() : otherField.getValue();
		final LocalDateTime end = isStart ? otherField.getValue() : event.getValue();

		final String error;
		if (event.getValue() == null) {
			error = "Please enter a date and time";
		} else if (start != null && end != null && !start.isBefore(end)) {
			error = isStart ? "The start must lie before the end" : "The end must lie after the start";
		} else if (end != null && !end.isAfter(LocalDateTime.now())) {
			error = "The end must lie in the future";
		} else {
			error = null;
		}

		if (error != null) {
			validationLabel.setValue(error);
			label.addStyleName("hmq-invalid-field");
			startButton.setEnabled(false);
		} else {
			validationLabel.setValue("");
			label.removeStyleName("hmq-invalid-field");
			if (otherField.getValue() != null) {
				otherValidationLabel.setValue("");
				otherLabel.removeStyleName("hmq-invalid-field");
				startButton.setEnabled(true);
			}
		}
	}
}
