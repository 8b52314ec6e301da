package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;

/**
 * Enables the add button of a filter field while the field holds more than blanks.
 */
public class FilterInputListener implements HasValue.ValueChangeListener<String> {
	private final Button addButton;

	public FilterInputListener(final Button addButton) {
		this.addButton = addButton;
	}

	@Override
	public void valueChange(final HasValue.ValueChangeEvent<String> event) {
		addButton.setEnabled(!event.getValue().trim().isEmpty());
	}
}
