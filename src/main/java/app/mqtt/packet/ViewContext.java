package app.mqtt.packet;

import annotations.NotNull;

import com.vaadin.ui.UI;

/**
 * What a control center view may change outside itself: the browser page's title.
 */
public class ViewContext {

    public void showTitle(final @NotNull UI ui, final @NotNull String title) {
        ui.getPage().setTitle(title + " - Nimbus Control Center");
    }
}
