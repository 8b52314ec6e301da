/*
 * Horizontal bar with a borderless help button aligned to the right. setDescriptions fills one
 * vertical layout with labels, and each click on the button opens a new modal, centred window
 * 600px wide whose content is that same layout.
 */
package app.mqtt.packet;

import annotations.NotNull;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

/**
 * A help button beside a section's title label (the caller's) that opens the section's
 * descriptions (HTML) in a window titled like the section.
 */
public class ActionBar extends StyledHorizontalLayout {

    private final @NotNull UI ui;
    /**
     * Created once and shown by every window, so descriptions set after construction appear in the
     * next window opened.
     */
    private final @NotNull VerticalLayout layout = new StyledVerticalLayout();

    public ActionBar(final @NotNull String title, final @NotNull UI ui) {
        this.ui = ui;
        addStyleName("hmq-action-bar");
        setWidth("100%");
        final Button help = new Button(VaadinIcons.QUESTION_CIRCLE_O);
        help.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        help.addStyleName("hmq-action-bar-help");
        help.addClickListener(event -> showHelp(title));
        addComponents(help);
        setComponentAlignment(help, Alignment.MIDDLE_RIGHT);
        layout.addStyleName("hmq-action-bar-help-layout");
    }

    public void setDescriptions(final @NotNull String... descriptions) {
        // Clearing first makes each call replace the earlier descriptions instead of adding to
        // them; no arguments leaves the help empty.
        layout.removeAllComponents();
        for (final String description : descriptions) {
            // ContentMode.HTML renders each description as markup rather than as plain text.
            layout.addComponent(new Label(description, ContentMode.HTML));
        }
    }

    /**
     * The layout the help window shows.
     */
    public @NotNull VerticalLayout getLayout() {
        return layout;
    }

    /**
     * Builds a fresh window on each click and hands it to the UI given at construction.
     */
    private void showHelp(final @NotNull String title) {
        final Window window = new Window(title, layout);
        window.setWidth("600px");
        window.setModal(true);
        window.center();
        ui.addWindow(window);
    }
}
