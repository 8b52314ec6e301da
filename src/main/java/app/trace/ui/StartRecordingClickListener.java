package app.trace.ui;

import app.tracing.recording.RecordingService;

import audit.AuditLog;

import com.google.common.collect.ImmutableSet;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import packets.Packet;

import traceconfig.ClientConfig;

import util.UiUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the new recording from the detail view's inputs and returns to the recordings list. It
 * only starts when the inputs hold: a name by the rules of {@link NameValidator}, a start before the
 * end, an end in the future, at least one client id or topic filter and at least one message type.
 * Each failing input has its label marked.
 */
public class StartRecordingClickListener implements Button.ClickListener {
	private static final String INVALID = "hmq-invalid-field";
	private static final String RECORDINGS_VIEW = "TelnoVio";
	/** The rules of {@link NameValidator}. */
	private static final String NAME_PATTERN = "^[a-zA-Z0-9\\-_]*$";
	private static final int NAME_MIN_LENGTH = 3;

	private final Set<String> clientIds;
	private final Set<String> topics;
	private final List<Class<? extends Packet>> messageTypes;
	private final Label nameLabel;
	private final Label startLabel;
	private final Label endLabel;
	private final TextField nameField;
	private final DateTimeField startField;
	private final DateTimeField endField;
	private final Label filtersLabel;
	private final Label messagesLabel;
	private final UI ui;
	private final RecordingService recordings;
	private final AtomicBoolean busy;

	public StartRecordingClickListener(final Set<String> clientIds, final Set<String> topics,
			final List<Class<? extends Packet>> messageTypes, final Label nameLabel, final Label startLabel,
			final Label endLabel, final TextField nameField, final DateTimeField startField,
			final DateTimeField endField, final Label filtersLabel, final Label messagesLabel, final UI ui,
			final RecordingService recordings, final AtomicBoolean busy) {
		this.clientIds = clientIds;
		this.topics = topics;
		this.messageTypes = messageTypes;
		this.nameLabel = nameLabel;
		this.startLabel = startLabel;
		this.endLabel = endLabel;
		this.nameField = nameField;
		this.startField = startField;
		this.endField = endField;
		this.filtersLabel = filtersLabel;
		this.messagesLabel = messagesLabel;
		this.ui = ui;
		this.recordings = recordings;
		this.busy = busy;
	}

	@Override
	public void buttonClick(final Button.ClickEvent event) {
		final String name = nameField.getValue().trim();
		final LocalDateTime start = startField.getValue();
		final LocalDateTime end = endField.getValue();

		final boolean nameValid = name.matches(NAME_PATTERN) && name.length() >= NAME_MIN_LENGTH
				&& !recordings.findRecording(name).isPresent();
		final boolean startValid = start != null && (end == null || start.isBefore(end));
		final boolean endValid = end != null && end.isAfter(LocalDateTime.now()) && (start == null || end.isAfter(start));
		final boolean filtersValid = !clientIds.isEmpty() || !topics.isEmpty();
		final boolean typesValid = !messageTypes.isEmpty();

		mark(nameLabel, nameValid);
		mark(startLabel, startValid);
		mark(endLabel, endValid);
		mark(filtersLabel, filtersValid);
		mark(messagesLabel, typesValid);
		if (!(nameValid && startValid && endValid && filtersValid && typesValid)) {
			return;
		}

		recordings.startRecording(new ClientConfig.Builder()
				.name(name)
				.startTime(start)
				.endTime(end)
				.clientIds(ImmutableSet.copyOf(clientIds))
				.topics(ImmutableSet.copyOf(topics))
				.messageTypes(ImmutableSet.copyOf(messageTypes))
				.build());
		AuditLog.log(ui, "Started trace recording \"{}\"", name);

		// The input is saved: leaving the page needs no question any more.
		busy.set(false);
		UiUtils.clearScript(ui);
		ui.getNavigator().navigateTo(RECORDINGS_VIEW);
	}

	private static void mark(final Label label, final boolean valid) {
		if (valid) {
			label.removeStyleName(INVALID);
		} else {
			label.addStyleName(INVALID);
		}
	}
}
