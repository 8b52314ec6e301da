/*
 * Builds a Vaadin screen with two tables of trace recordings: an active section that is always
 * added, and a finished section that is added only when it has rows. load() does the building on a
 * background executor and returns a future that completes with the root layout, and at the end it
 * hides the loading layout made by createLoadingLayout. The load task stores the UI and registers
 * the view on both buses. Later events either unregister the view or reload the whole page so the
 * lists are rebuilt.
 */
package app.telnovio.ui;

import app.mqtt.packet.ActionBar;
import app.mqtt.packet.Spacer;
import app.mqtt.packet.ViewContext;
import app.tracing.recording.RecordingService;

import events.EventBus;
import events.EventBus2;
import events.TraceRecordingEvent;
import events.ViewDeactivatedEvent;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import base.AbstractView;

import navigation.NavigationContext;

import icon.Icons;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.auth.AccessChecker;
import controlcenter.executor.BackgroundExecutor;

import security.AuthorizationContext;

import navigation.ViewName;

import download.DownloadService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnoVioView extends AbstractView
{
    private static final Logger LOG = LoggerFactory.getLogger(TelnoVioView.class);

    public static final String CAPTION = "Trace Recordings";
    public static final Resource ICON = Icons.TRACE_RECORDINGS;
    public static final int MENU_ORDER = 3;
    public static final String VIEW_NAME = "TelnoVio";
    public static final String MENU_STYLE = "trace-menu-entry";

    private static final String TITLE_TEXT = "Trace Recordings";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * The root, content and ui fields are assigned on the executor thread inside load;
     * loadingLayout is assigned by createLoadingLayout.
     */
    private CssLayout rootLayout;
    private VerticalLayout loadingLayout;
    private VerticalLayout contentLayout;
    private final EventBus2 eventBus;
    /**
     * The only use of this field is the access check in load.
     */
    private final AuthorizationContext recordingService;
    private final ListeningExecutorService executor;
    private final DownloadService recordingStore;
    /**
     * Supplies the recordings for both tables and is also handed to each TraceTable.
     */
    private final RecordingService recordingQuery;
    private final TraceComponentFactory componentFactory;
    private final EventBus viewRegistry;
    /**
     * Captured in load and used afterwards by the table builders and by onTraceRecordingChanged.
     */
    private UI ui;

    @Inject
    public TelnoVioView(final ViewContext viewContext, final NavigationContext navigationContext,
                               final EventBus2 eventService, final EventBus viewRegistry, final AuthorizationContext recordingService,
                               @BackgroundExecutor final ListeningExecutorService executor, final DownloadService recordingStore,
                               final RecordingService recordingQuery, final TraceComponentFactory componentFactory)
    {
        super(viewContext, navigationContext, executor);
        this.eventBus = eventService;
        this.recordingService = recordingService;
        this.executor = executor;
        this.recordingStore = recordingStore;
        this.recordingQuery = recordingQuery;
        this.componentFactory = componentFactory;
        this.viewRegistry = viewRegistry;
    }

    @Override
    public ListenableFuture<Component> load()
    {
        // The future is returned at once; the background task completes it with the root layout or
        // with the exception that stopped it.
        final SettableFuture<Component> future = SettableFuture.create();

        // load asynchronously to not block the ui
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                rootLayout = TelnoVioView.this.createRootLayout();

                contentLayout = new StyledVerticalLayout();
                contentLayout.setMargin(true);
                contentLayout.setId("hmq-content");

                // Must be set before the access check and before the tables are built, because
                // both read it.
                ui = TelnoVioView.this.getUI();
                // Registration happens before the access check, so a view that is denied access
                // stays subscribed until a ViewDeactivatedEvent arrives.
                eventBus.subscribe(TelnoVioView.this);
                viewRegistry.register(TelnoVioView.this);

                //check if UI can setup this view
                if (!AccessChecker.canAccess(recordingService,
                        TelnoVioView.this.getUser(ui)))
                {
                    // Navigation changes UI state from this background thread, so it runs under
                    // the session lock, and the finally block releases the lock even if navigateTo
                    // throws.
                    final VaadinSession session = ui.getSession();
                    session.lock();
                    try
                    {
                        ui.getNavigator().navigateTo("Error");
                        // The future is completed with the root layout alone; no content is added
                        // on this path.
                        future.set(rootLayout);
                    }
                    finally
                    {
                        session.unlock();
                    }
                    return;
                }


                // The order here decides the page layout: the active section is placed above the
                // finished one.
                buildActiveTable();
                buildFinishedTable();

                //make content visible; the loading layout is on the page, so it changes under the session lock
                ui.access(() -> loadingLayout.setVisible(false));
                // contentLayout is not yet attached to anything shown, so it is changed directly,
                // without ui.access.
                contentLayout.setVisible(true);

                rootLayout.addComponent(contentLayout);
                // The future is completed only after the content is added, so its consumer
                // receives the finished layout.
                future.set(rootLayout);
                }
                catch (final Exception e)
                {
                    LOG.error("Could not load trace recordings", e);
                    future.setException(e);
                }
            }
        });

        return future;
    }


    @Subscribe
    public void onViewDeactivated(@annotations.NotNull final ViewDeactivatedEvent event)
    {
        Preconditions.checkNotNull(event, "Event must not be null");
        // Matches any TelnoVioView being deactivated, not only this instance.
        if (event.getView() instanceof TelnoVioView)
        {
            // Undoes both registrations made in load.
            eventBus.unsubscribe(this);
            viewRegistry.unregister(this);
        }
    }

    @Subscribe
    public void onTraceRecordingChanged(@annotations.NotNull TraceRecordingEvent event)
    {
        // A view that is not attached ignores recording events.
        if (!isAttached())
        {
            return;
        }

        // Only successful events that name the trace recordings view go on to trigger a reload.
        if (event.isFailed() || !(event.getViewName() == ViewName.TRACE_RECORDINGS))
        {
            return;
        }

        // When the UI has no session, the event is dropped.
        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {
                // reload the view to show the current trace recordings
                ui.getPage().reload();
                // push sends the reload to the browser now instead of waiting for the next client
                // request.
                ui.push();
            }
            finally
            {
                session.unlock();
            }
        }
    }

    /**
     * Builds the first section: title, action bar, add link and a table filled from
     * getActiveRecordings (waiting and running). The table's flag is true.
     */
    private void buildActiveTable()
    {
        HorizontalLayout title1 = new StyledHorizontalLayout();
        title1.setStyleName("hmq-top-sub-title");
        Label stoppedRecordings = new Label("Active Trace Recordings");
        ActionBar actionBar1 = componentFactory.createActiveActionBar(ui);
        title1.addComponents(stoppedRecordings, actionBar1);

        // true marks this table as the active one; the finished table passes false.
        TraceTable stoppedTraces = new TraceTable(true, ui, recordingQuery, viewRegistry, recordingStore, executor);
        stoppedTraces.setTraces(recordingQuery.getActiveRecordings());
        stoppedTraces.setHeaderRowHeight(28);
        // These sizes feed the height below, 28 + count × (30 + 6): three recordings give 136 px,
        // and none give 28 px, which is the header only.
        stoppedTraces.setBodyRowHeight(30);
        // fit the height to the header and all body rows
        stoppedTraces.setHeight(28 + stoppedTraces.getTraceCount() * ((int) stoppedTraces.getBodyRowHeight() + 6), Sizeable.Unit.PIXELS);
        Link link = new Link();
        link.setStyleName("hmq-content-button");
        link.addStyleName("hmq-content-link-button");
        link.setIcon(FontAwesome.PLUS_CIRCLE);
        link.setCaption("Add New Trace Recording");
        // A Vaadin navigator fragment that opens the TraceDetails view with the parameter create.
        link.setResource(new ExternalResource("#!TraceDetails/create"));
        title1.addComponent(link);
        // Both branches add the same components; an empty table only gets an extra style, so this
        // section is always present.
        if (stoppedTraces.getTraceCount() == 0)
        {
            stoppedTraces.addStyleName("hmq-empty-table");
            contentLayout.addComponents(title1, new Spacer(), stoppedTraces);
        }
        else
        {
            contentLayout.addComponents(title1, new Spacer(), stoppedTraces);
        }


    }

    /**
     * Builds the second section from getStoppedRecordings, with the table's flag set to false.
     */
    private void buildFinishedTable()
    {
        HorizontalLayout title2 = new StyledHorizontalLayout();
        title2.setStyleName("hmq-top-sub-title");
        title2.addStyleName("hmq-trace-finished-traces-title");
        Label activeRecordings = new Label("Finished Trace Recordings");
        ActionBar actionBar2 = componentFactory.createFinishedActionBar(ui);
        title2.addComponents(activeRecordings, actionBar2);

        TraceTable activeTraces = new TraceTable(false, ui, recordingQuery, viewRegistry, recordingStore, executor);
        activeTraces.setTraces(recordingQuery.getStoppedRecordings());
        activeTraces.setHeaderRowHeight(28);
        activeTraces.setBodyRowHeight(30);
        // fit the height to the header and all body rows
        activeTraces.setHeight(28 + activeTraces.getTraceCount() * ((int) activeTraces.getBodyRowHeight() + 6), Sizeable.Unit.PIXELS);
        // Unlike the active section, the finished section is left out entirely when it has no
        // recordings.
        if (activeTraces.getTraceCount() != 0)
        {
            contentLayout.addComponents(title2, new Spacer(), activeTraces);
        }
    }



    @Override
    public String getTitle()
    {
        return CAPTION;
    }

    @Override
    public String getTitleStyle()
    {
        return TITLE_STYLE;
    }

    @Override
    public String getViewName()
    {
        return VIEW_NAME;
    }

    @Override
    public String getMenuId()
    {
        // The menu id is the same as the view name.
        return VIEW_NAME;
    }

    @Override
    public VerticalLayout getContentLayout()
    {
        // Returns null until load's background task has run.
        return contentLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout()
    {
        // Kept in a field because load hides this layout once the content is ready, so this method
        // must run before that point.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        ProgressBar bar = new ProgressBar();
        bar.setStyleName("hmq-loading-progress");
        bar.setEnabled(false);
        // Indeterminate means the bar animates without a progress value, since the load reports no
        // progress.
        bar.setIndeterminate(true);

        final HorizontalLayout refreshing = new StyledHorizontalLayout();
        refreshing.setStyleName("hmq-loading-refresh-info");
        refreshing.addComponent(new Label("Refreshing Trace Recordings...."));

        Label hint = new Label("Depending on the number of cluster nodes this can take a few minutes.");
        hint.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(bar, refreshing, hint);
        return loadingLayout;
    }

    @Override
    public VerticalLayout getLoadingLayout()
    {
        // Returns null until createLoadingLayout has been called.
        return loadingLayout;
    }
}
