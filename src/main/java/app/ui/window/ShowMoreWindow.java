package app.ui.window;

import annotations.NotNull;

import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * A modal window that shows the full text of a value.
 */
public class ShowMoreWindow extends Window {

    /**
     * The window is built for the given UI; whoever shows it adds it there.
     */
    public ShowMoreWindow(final @NotNull UI ui) {
        setModal(true);
        setResizable(false);
        setClosable(false);
        setWidth("600px");
    }
}
