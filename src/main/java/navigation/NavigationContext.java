package navigation;

import annotations.NotNull;

import com.vaadin.ui.UI;

import controlcenter.ui.ControlCenterUI;

/**
 * The control center's navigation as the views see it: marks the menu entry of the shown view.
 */
public class NavigationContext {

    public void select(final @NotNull UI ui, final @NotNull String menuId) {
        if (ui instanceof ControlCenterUI) {
            ((ControlCenterUI) ui).selectMenu(menuId);
        }
    }
}
