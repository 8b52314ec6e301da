package controlcenter.ui;

import annotations.NotNull;

import com.google.inject.Injector;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.UI;

import javax.servlet.ServletException;

/**
 * The Vaadin servlet of the control center. Its one UI, {@link ControlCenterUI}, is created by Guice.
 * The precompiled Valo styles that the theme imports apply below an element of class "valo", so the
 * page's body carries that class.
 */
public class ControlCenterServlet extends VaadinServlet {

    private final @NotNull Injector injector;

    public ControlCenterServlet(final @NotNull Injector injector) {
        this.injector = injector;
    }

    @Override
    protected void servletInitialized() throws ServletException {
        super.servletInitialized();
        getService().addSessionInitListener(event -> {
            event.getSession().addUIProvider(new UIProvider() {
                @Override
                public Class<? extends UI> getUIClass(final UIClassSelectionEvent selectionEvent) {
                    return ControlCenterUI.class;
                }

                @Override
                public UI createInstance(final UICreateEvent createEvent) {
                    return injector.getInstance(ControlCenterUI.class);
                }
            });
            event.getSession().addBootstrapListener(new BootstrapListener() {
                @Override
                public void modifyBootstrapFragment(final BootstrapFragmentResponse response) {
                }

                @Override
                public void modifyBootstrapPage(final BootstrapPageResponse response) {
                    response.getDocument().body().addClass("valo");
                }
            });
        });
    }
}
