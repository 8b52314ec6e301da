package controlcenter.ui;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.themes.ValoTheme;

import layouts.StyledVerticalLayout;

/**
 * Shown for an unknown view name, a view the user may not open, or a view that failed to load.
 */
public class ErrorView extends StyledVerticalLayout implements View {

    public static final String VIEW_NAME = "Error";

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        removeAllComponents();
        final Label message = new Label(VaadinIcons.WARNING.getHtml() + " This page can not be shown.", ContentMode.HTML);
        message.addStyleName(ValoTheme.LABEL_H2);
        final Button back = new Button("Back to the Dashboard", e -> getUI().getNavigator().navigateTo("Dashboard"));
        back.addStyleName(ValoTheme.BUTTON_LINK);
        addComponents(message, back);
    }
}
