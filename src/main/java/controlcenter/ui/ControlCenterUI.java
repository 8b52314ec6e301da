package controlcenter.ui;

import annotations.NotNull;

import audit.AuditLog;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Title;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import app.mqtt.packet.LogoComponent;

import events.EventBus;
import events.LoginEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The control center's one UI: the {@link LoginView} until the {@link LoginEvent}, then the menu
 * and a {@link Navigator} over the views registered by name in {@link ControlCenterModule}.
 */
@Theme("nimbus")
@Title("Nimbus Control Center")
@Push(value = PushMode.AUTOMATIC, transport = Transport.LONG_POLLING)
public class ControlCenterUI extends UI {

    /**
     * Menu entries: view name, caption and icon, in menu order. Only registered views are shown.
     */
    private static final Object[][] MENU = {
            {"Dashboard", "Dashboard", VaadinIcons.DASHBOARD},
            {"Clients", "Clients", VaadinIcons.USERS},
            {"TelnoVio", "Trace Recordings", VaadinIcons.RECORDS},
            {"Backup", "Backup", VaadinIcons.DATABASE},
    };

    private final @NotNull Injector injector;
    private final @NotNull EventBus eventBus;
    private final @NotNull Map<String, Provider<View>> views;
    private final @NotNull Map<String, Button> menuButtons = new LinkedHashMap<>();
    private boolean loggedIn;

    @Inject
    ControlCenterUI(
            final @NotNull Injector injector,
            final @NotNull EventBus eventBus,
            final @NotNull Map<String, Provider<View>> views) {
        this.injector = injector;
        this.eventBus = eventBus;
        this.views = views;
    }

    @Override
    protected void init(final VaadinRequest request) {
        addStyleName(ValoTheme.UI_WITH_MENU);
        eventBus.register(this);
        addDetachListener(event -> eventBus.unregister(this));
        // a reload of a page of a session that logged in shows the menu again, not the login
        if (getSession().getAttribute("session-id") != null) {
            loggedIn = true;
            showMainLayout(true);
            return;
        }
        setContent(injector.getInstance(LoginView.class));
    }

    /**
     * The bus is shared by all sessions; a session that logged in carries the "session-id"
     * attribute, so only its UIs switch to the menu.
     */
    @Subscribe
    public void onLogin(final @NotNull LoginEvent event) {
        access(() -> {
            if (!loggedIn && getSession().getAttribute("session-id") != null) {
                loggedIn = true;
                getSession().setAttribute(AuditLog.USERNAME_ATTRIBUTE, event.getUsername());
                showMainLayout(false);
            }
        });
    }

    private void showMainLayout(final boolean inInit) {
        final CssLayout menuItems = new CssLayout();
        menuItems.setPrimaryStyleName("valo-menuitems");
        for (final Object[] entry : MENU) {
            final String name = (String) entry[0];
            if (views.containsKey(name)) {
                final Button button = new Button((String) entry[1], e -> getNavigator().navigateTo(name));
                button.setIcon((Resource) entry[2]);
                button.setPrimaryStyleName(ValoTheme.MENU_ITEM);
                button.setId("hmq-menu-" + name);
                menuItems.addComponent(button);
                menuButtons.put(name, button);
            }
        }
        final Button logout = new Button("Logout", e -> {
            AuditLog.log(this, "Logged out");
            getSession().close();
            getPage().reload();
        });
        logout.setIcon(VaadinIcons.SIGN_OUT);
        logout.setPrimaryStyleName(ValoTheme.MENU_ITEM);
        menuItems.addComponent(logout);

        final CssLayout title = new CssLayout(new LogoComponent("hmq-menu-logo"));
        title.addStyleName(ValoTheme.MENU_TITLE);
        final CssLayout menuPart = new CssLayout(title, menuItems);
        menuPart.addStyleName(ValoTheme.MENU_PART);
        final CssLayout menu = new CssLayout(menuPart);
        menu.setPrimaryStyleName(ValoTheme.MENU_ROOT);
        menu.setHeight("100%");
        menu.addStyleName("hmq-menu");

        final VerticalLayout content = new VerticalLayout();
        content.setSizeFull();
        content.setMargin(true);
        content.addStyleName("hmq-view-content");
        // a view taller than the window scrolls inside the view area
        content.addStyleName("v-scrollable");

        final HorizontalLayout main = new HorizontalLayout(menu, content);
        main.setSpacing(false);
        main.setSizeFull();
        main.setExpandRatio(content, 1);
        setContent(main);

        final Navigator navigator = new Navigator(this, content);
        navigator.addProvider(new GuiceViewProvider(views));
        navigator.setErrorView(views.get("Error").get());
        // called from init, UI.doInit navigates to the page's state once init returns (a second
        // navigation here left a detached view whose background load failed to the Error view)
        if (inInit) {
            if (navigator.getState().isEmpty()) {
                getPage().setUriFragment("!Dashboard", false);
            }
        } else if (navigator.getState().isEmpty()) {
            navigator.navigateTo("Dashboard");
        } else {
            navigator.navigateTo(navigator.getState());
        }
    }

    /**
     * Marks the menu entry of the shown view.
     */
    public void selectMenu(final @NotNull String menuId) {
        menuButtons.forEach((name, button) -> {
            if (name.equals(menuId)) {
                button.addStyleName("selected");
            } else {
                button.removeStyleName("selected");
            }
        });
    }
}
