package events;

import annotations.NotNull;

import com.vaadin.navigator.View;

/**
 * Tells the views registered on an event bus that the given view was left.
 */
public class ViewDeactivatedEvent {

    private final @NotNull View view;

    public ViewDeactivatedEvent(final @NotNull View view) {
        this.view = view;
    }

    public @NotNull View getView() {
        return view;
    }
}
