package app.trace.download;

import annotations.NotNull;

import com.vaadin.ui.UI;

/**
 * The base of a popup that a button opens in the given UI.
 */
public abstract class BasePopup {

    protected BasePopup(final @NotNull UI ui) {
    }
}
