/*
 * Holds the Guice bindings of the control center: shared instances, three executors, the
 * dashboard's warnings and the map of views by name. ControlCenterUI injects that map as
 * Provider<View> values and builds both its menu and its Navigator from it. Because of this, a
 * view is reachable only under a key bound here.
 */
package controlcenter.ui;

import app.telnovio.ui.TelnoVioView;
import app.telnovio.ui.TraceDetailView;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.vaadin.navigator.View;

import controlcenter.executor.BackgroundExecutor;
import controlcenter.executor.CallbackExecutorQualifier;
import controlcenter.executor.ControlCenterExecutorProvider;
import controlcenter.executor.ControlCenterFrontendExecutorProvider;
import controlcenter.executor.ControlCenterScheduledExecutorProvider;

import dashboard.warning.VersionMismatchWarning;
import dashboard.warning.WarningProvider;

import events.EventBus;

/**
 * The control center's bindings: its executors, the event bus, the warnings of the dashboard and
 * the views by the names the navigator uses. A screen is added with one line here.
 */
public class ControlCenterModule extends AbstractModule {

    @Override
    protected void configure() {
        // Both objects are created once, when the module configures, so every injection from this
        // injector gets the same registry and the same bus. ControlCenterUI relies on that bus
        // being shared by all sessions.
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        bind(EventBus.class).toInstance(new EventBus());

        // The two executor services have the same type and differ only by annotation. Under
        // LazySingleton, each provider runs once per injector, on first use.
        bind(ListeningExecutorService.class).annotatedWith(CallbackExecutorQualifier.class)
                .toProvider(ControlCenterExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(BackgroundExecutor.class)
                .toProvider(ControlCenterFrontendExecutorProvider.class).in(LazySingleton.class);
        // This binding has no scope, so Guice asks the provider again for each injection.
        bind(ListeningScheduledExecutorService.class).annotatedWith(CallbackExecutorQualifier.class)
                .toProvider(ControlCenterScheduledExecutorProvider.class);

        // Adds to an injectable Set<WarningProvider>. Another warning is one more addBinding line.
        Multibinder.newSetBinder(binder(), WarningProvider.class).addBinding().to(VersionMismatchWarning.class);

        // ControlCenterUI looks up the error view under the key "Error" and its menu entries by
        // the names in its MENU table. A view whose key differs from those is reached only through
        // the navigator.
        final MapBinder<String, View> views = MapBinder.newMapBinder(binder(), String.class, View.class);
        views.addBinding(DashboardView.VIEW_NAME).to(DashboardView.class);
        views.addBinding(ErrorView.VIEW_NAME).to(ErrorView.class);
        views.addBinding(app.ui.client.ClientsView.VIEW_NAME).to(app.ui.client.ClientsView.class);
        views.addBinding(app.ui.client.ClientDetailView.VIEW_NAME).to(app.ui.client.ClientDetailView.class);
        views.addBinding(TelnoVioView.VIEW_NAME).to(TelnoVioView.class);
        views.addBinding(TraceDetailView.DETAILS_VIEW_NAME).to(TraceDetailView.class);
        views.addBinding(bS.BackupView.ID).to(bS.BackupView.class);
    }
}
