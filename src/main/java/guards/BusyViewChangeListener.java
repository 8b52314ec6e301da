package guards;

import annotations.NotNull;

import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import dialogs.ActionPopup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the navigation back while a view is busy (input not yet saved): the user is asked, and only
 * on "Leave" the flag is cleared and the navigation done.
 */
public class BusyViewChangeListener implements ViewChangeListener {

    private final @NotNull UI ui;
    private final @NotNull AtomicBoolean busy;

    public BusyViewChangeListener(final @NotNull UI ui, final @NotNull AtomicBoolean busy) {
        this.ui = ui;
        this.busy = busy;
    }

    @Override
    public boolean beforeViewChange(final @NotNull ViewChangeEvent event) {
        if (!busy.get()) {
            return true;
        }
        final String target = event.getParameters().isEmpty()
                ? event.getViewName()
                : event.getViewName() + "/" + event.getParameters();
        final ActionPopup popup = new ActionPopup(ui, "Leave Page?");
        popup.getContentLayout().addComponent(new Label("Your input has not been saved. Do you want to leave this page?"));
        popup.getPrimaryButton().setCaption("Leave");
        popup.getPrimaryButton().setIcon(FontAwesome.SIGN_OUT);
        popup.getPrimaryButton().addClickListener(click -> {
            busy.set(false);
            popup.close();
            event.getNavigator().navigateTo(target);
        });
        popup.show();
        return false;
    }
}
