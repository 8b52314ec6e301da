/*
 * Builds a fixed-width modal window from a header, a content area the caller fills, and a button
 * bar. The getters expose these parts so callers can add controls and listeners. The window is
 * added to the UI given at construction only on the first show. Later calls just recentre it and
 * bring it to front.
 */
package dialogs;

import annotations.NotNull;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

/**
 * A modal question: a title with a close button, the content layout, and a bar with Cancel and the
 * primary action. Cancel and close shut the window; the caller adds the action's listener.
 */
public class ActionPopup extends Window {

    private final @NotNull UI ui;
    private final @NotNull Button titleButton;
    private final @NotNull Button closeButton;
    private final @NotNull VerticalLayout contentLayout = new StyledVerticalLayout();
    private final @NotNull HorizontalLayout buttonBar = new StyledHorizontalLayout();
    private final @NotNull Button cancelButton = new Button("Cancel");
    private final @NotNull Button primaryButton = new Button("OK");

    public ActionPopup(final @NotNull UI ui, final @NotNull String title) {
        this.ui = ui;
        setModal(true);
        // The window's own close control is off; the header's close button takes its place.
        setClosable(false);
        setResizable(false);
        setWidth("520px");
        addStyleName("hmq-action-popup");

        titleButton = new Button(title);
        titleButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        titleButton.addStyleName("hmq-popup-title");
        // close removes the window from its UI, and a later show adds it again.
        closeButton = new Button(VaadinIcons.CLOSE, event -> close());
        closeButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        final HorizontalLayout header = new StyledHorizontalLayout(titleButton, closeButton);
        header.setWidth("100%");
        // Full width, so MIDDLE_RIGHT pushes the close button to the far edge, away from the
        // title.
        header.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);

        cancelButton.addClickListener(event -> close());
        primaryButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
        buttonBar.addComponents(cancelButton, primaryButton);

        final VerticalLayout root = new StyledVerticalLayout(header, contentLayout, buttonBar);
        // Places the button bar at the bottom right of its slot in the root layout.
        root.setComponentAlignment(buttonBar, Alignment.BOTTOM_RIGHT);
        setContent(root);
    }

    /**
     * Opens the popup in the middle of its UI.
     */
    public void show() {
        // addWindow refuses a window that already has a parent, so this check lets show be called
        // again safely.
        if (!isAttached()) {
            ui.addWindow(this);
        }
        // Runs on every call, so it also recentres a window the user has moved.
        center();
        bringToFront();
    }

    public @NotNull VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public @NotNull Button getPrimaryButton() {
        return primaryButton;
    }

    public @NotNull Button getCancelButton() {
        return cancelButton;
    }

    public @NotNull Button getCloseButton() {
        return closeButton;
    }

    public @NotNull Button getTitleButton() {
        return titleButton;
    }

    public @NotNull HorizontalLayout getButtonBar() {
        return buttonBar;
    }
}
