package base;

import annotations.NotNull;

import app.mqtt.packet.ViewContext;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import audit.AuditLog;

import errors.ErrorReporter;

import layouts.StyledVerticalLayout;

import navigation.NavigationContext;

/**
 * A control center screen. On entering it shows {@link #createLoadingLayout()}, marks its menu
 * entry and calls {@link #load()}, which builds the content in the background; the content then
 * replaces the loading layout. A failed load shows the Error view. The executor given is the one the
 * view loads its content on.
 */
public abstract class AbstractView extends StyledVerticalLayout implements View {

    private final @NotNull ViewContext viewContext;
    private final @NotNull NavigationContext navigationContext;

    protected AbstractView(
            final @NotNull ViewContext viewContext,
            final @NotNull NavigationContext navigationContext,
            final @NotNull ListeningExecutorService executor) {
        this.viewContext = viewContext;
        this.navigationContext = navigationContext;
        // as tall as its content: the view area around it scrolls
        setWidth("100%");
        setMargin(false);
    }

    public abstract @NotNull ListenableFuture<Component> load();

    public abstract String getTitle();

    public abstract String getTitleStyle();

    public abstract String getViewName();

    /**
     * The menu entry to mark while this view is shown.
     */
    public abstract String getMenuId();

    public abstract VerticalLayout getContentLayout();

    public abstract VerticalLayout getLoadingLayout();

    public abstract VerticalLayout createLoadingLayout();

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        final UI ui = UI.getCurrent();
        removeAllComponents();
        addComponent(createLoadingLayout());
        viewContext.showTitle(ui, getTitle());
        navigationContext.select(ui, getMenuId());

        Futures.addCallback(load(), new FutureCallback<>() {
            @Override
            public void onSuccess(final Component content) {
                ui.access(() -> {
                    removeAllComponents();
                    addComponent(content);
                });
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                ErrorReporter.report(throwable);
                ui.access(() -> ui.getNavigator().navigateTo("Error"));
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The root of the view's content: a title line in the view's title style.
     */
    protected @NotNull CssLayout createRootLayout() {
        final CssLayout rootLayout = new CssLayout();
        rootLayout.setWidth("100%");
        final Label title = new Label(getTitle());
        title.addStyleName("hmq-view-title");
        title.addStyleName(getTitleStyle());
        rootLayout.addComponent(title);
        return rootLayout;
    }

    /**
     * The name of the user logged in to the given UI.
     */
    protected @NotNull String getUser(final @NotNull UI ui) {
        final Object user = ui.getSession() == null ? null : ui.getSession().getAttribute(AuditLog.USERNAME_ATTRIBUTE);
        return user == null ? "" : user.toString();
    }

    /**
     * The id the authorization context knows the user of the given UI by: the logged-in user.
     */
    protected @NotNull String getClientId(final @NotNull UI ui) {
        return getUser(ui);
    }
}
