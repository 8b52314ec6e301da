package app.trace.ui;

import app.mqtt.packet.PacketType;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import layouts.StyledHorizontalLayout;

import org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Adds the client id or topic filter typed into the field to the new recording. A filter is a
 * regular expression; an invalid one or one already added is refused with a message. An added
 * filter is shown as a fixed row, the field is cleared and the view is marked busy. A topic filter
 * only applies to PUBLISH, SUBSCRIBE and UNSUBSCRIBE packets, which the message says while none of
 * them is checked.
 */
public class AddFilterClickListener implements Button.ClickListener {
	private final Label filtersLabel;
	private final Label validationLabel;
	private final CssLayout filtersLayout;
	private final Set<String> filters;
	private final TextField field;
	private final Button addButton;
	private final boolean isClientId;
	private final AtomicBoolean busy;
	private final Map<PacketType, CheckBox> messageTypeBoxes;

	public AddFilterClickListener(final Label filtersLabel, final Label validationLabel, final CssLayout filtersLayout,
			final Set<String> filters, final Set<String> otherFilters, final TextField field, final Button addButton,
			final boolean isClientId, final AtomicBoolean busy, final Map<PacketType, CheckBox> messageTypeBoxes) {
		this.filtersLabel = filtersLabel;
		this.validationLabel = validationLabel;
		this.filtersLayout = filtersLayout;
		this.filters = filters;
		this.field = field;
		this.addButton = addButton;
		this.isClientId = isClientId;
		this.busy = busy;
		this.messageTypeBoxes = messageTypeBoxes;
	}

	@Override
	public void buttonClick(final Button.ClickEvent event) {
		final String filter = field.getValue().trim();
		if (filter.isEmpty()) {
			return;
		}
		try {
			Pattern.compile(filter);
		} catch (final PatternSyntaxException e) {
			validationLabel.setValue("The filter is no valid regular expression");
			return;
		}
		if (!filters.add(filter)) {
			validationLabel.setValue("The filter was already added");
			return;
		}
		busy.set(true);

		final HorizontalLayout row = new StyledHorizontalLayout();
		row.setStyleName(isClientId ? "hmq-trace-filter-client-id" : "hmq-trace-filter-topic");
		final Label filterLabel = new Label(StringUtils.abbreviate(filter, 50));
		filterLabel.setDescription(filter);
		row.addComponents(new Label(isClientId ? "ClientId" : "Topic"), filterLabel);
		filtersLayout.addComponent(row);

		field.clear();
		addButton.setEnabled(false);
		filtersLabel.removeStyleName("hmq-invalid-field");
		if (!isClientId && !isChecked(PacketType.PUBLISH) && !isChecked(PacketType.SUBSCRIBE)
				&& !isChecked(PacketType.UNSUBSCRIBE)) {
			validationLabel.setValue("Topic filters only apply to PUBLISH, SUBSCRIBE and UNSUBSCRIBE messages");
		} else {
			validationLabel.setValue("");
		}
	}

	private boolean isChecked(final PacketType type) {
		final CheckBox box = messageTypeBoxes.get(type);
		return box != null && Boolean.TRUE.equals(box.getValue());
	}
}
