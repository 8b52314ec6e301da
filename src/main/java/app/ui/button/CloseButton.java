/*
 * A button that closes the given window when clicked. In icon-only form it is a borderless close
 * icon, otherwise a primary button showing the caption.
 */
package app.ui.button;

import annotations.NotNull;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

/**
 * Closes its window: a button with the caption, or only a close icon.
 */
public class CloseButton extends Button {

    public CloseButton(final @NotNull Window window, final boolean iconOnly, final @NotNull String caption) {
        if (iconOnly) {
            setIcon(VaadinIcons.CLOSE);
            addStyleName(ValoTheme.BUTTON_BORDERLESS);
            addStyleName(ValoTheme.BUTTON_ICON_ONLY);
            // No text is visible in this form, so the caption is kept as the hover description.
            setDescription(caption);
        } else {
            setCaption(caption);
            addStyleName(ValoTheme.BUTTON_PRIMARY);
        }
        addClickListener(event -> window.close());
    }
}
