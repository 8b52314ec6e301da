/*
 * Assembles a modal, fixed-width dialog from a title label, a content area for the caller to fill,
 * and an OK button that closes it. show adds it to the UI given at construction and centres it.
 */
package dialogs;

import annotations.NotNull;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import layouts.StyledVerticalLayout;

/**
 * A modal report of a finished task: a title, the content layout and an OK button that closes it.
 */
public class ResultDialog extends Window {

    private final @NotNull UI ui;
    private final @NotNull Label titleLabel;
    private final @NotNull VerticalLayout contentLayout = new StyledVerticalLayout();

    public ResultDialog(final @NotNull UI ui, final @NotNull String title) {
        this.ui = ui;
        setModal(true);
        // Has no window close control, so OK is the only way to dismiss the dialog.
        setClosable(false);
        setResizable(false);
        setWidth("520px");
        addStyleName("hmq-result-dialog");
        titleLabel = new Label(title);
        titleLabel.addStyleName(ValoTheme.LABEL_H3);
        final Button ok = new Button("OK", event -> close());
        ok.addStyleName(ValoTheme.BUTTON_PRIMARY);
        setContent(new StyledVerticalLayout(titleLabel, contentLayout, ok));
    }

    public void show() {
        // Adds the window on every call, unlike ActionPopup.show, so show it only once while it is
        // open.
        ui.addWindow(this);
        center();
    }

    public @NotNull VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public @NotNull Label getTitleLabel() {
        return titleLabel;
    }
}
