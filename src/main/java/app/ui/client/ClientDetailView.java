/*
 * Shows the details of a single client: its connection state, session panels and, with the right
 * permissions, its plain and shared subscriptions. load() does its setup on the background
 * executor. It checks access, builds an empty content layout, decodes the client id from the URI
 * fragment and starts an asynchronous ClientData fetch. ClientLoadCallback then runs on the
 * callback executor. It copies the result into the clientData, connected, clientDetails and
 * clientFound fields before refreshContent() reads them. Last, under the session lock, it attaches
 * the content, hides the loading layout and completes the future.
 */
package app.ui.client;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import security.AuthorizationContext;

import app.binding.ClientSessionStore;
import app.binding.SharedSubscriptionManager;
import channel.Channel2;
import app.client.ClientData;
import app.client.ClientDataService;
import app.client.ClientDetails;
import app.mqtt.packet.ActionBar;
import app.mqtt.packet.Spacer;
import app.mqtt.packet.ViewContext;

import events.EventBus2;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import base.AbstractView;

import actions.DisconnectClientListener;
import actions.RemoveSessionListener;
import navigation.NavigationContext;

import controlcenter.auth.AccessChecker;
import controlcenter.executor.BackgroundExecutor;
import controlcenter.executor.CallbackExecutorQualifier;

import annotations.NotNull;
import annotations.Nullable;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDetailView extends AbstractView {

    private static final Logger LOG = LoggerFactory.getLogger(ClientDetailView.class);

    /**
     * Runs ClientLoadCallback, so handling of the fetched data happens on this executor rather
     * than on the loading thread.
     */
    private final ListeningExecutorService callbackExecutor;
    /**
     * Runs the body of load(); work here happens outside a request, which is why UI changes below
     * take the session lock.
     */
    private final ListeningExecutorService loadExecutor;

    public static final String VIEW_NAME = "ClientDetail";

    public static final String PARENT_VIEW_NAME = "Clients";

    private static final String TITLE = "Client Detail";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Map keys used by buildSubscriptions to pull the shared and the non-shared subscription lists
     * out of the split result.
     */
    static final String SHARED_TYPE = "Shared";
    static final String SINGLE_TYPE = "Single";

    private CssLayout rootLayout;
    private VerticalLayout contentLayout;
    private VerticalLayout loadingLayout;

    // Data
    private ClientData clientData;
    private ClientDetails clientDetails;
    /**
     * True only when the fetch returned client info whose isFound() is true; every builder
     * branches on it, choosing between the full page and the "not found" page.
     */
    private boolean clientFound;
    /**
     * Derived from the connection object alone; it gates the disconnect button and the green icon,
     * while the heading text also requires clientDetails.isConnected().
     */
    private boolean connected;
    /**
     * Decoded from the URL in load(); stays empty when decoding fails, and is shown in the "not
     * found" heading.
     */
    private String clientId;

    // Injects
    private final ClientDetailHelper subscriptionProvider;
    private final AuthorizationContext authorizationContext;
    private final ClientDataService clientDataService;
    private final ClientSessionStore sessionManager;
    private final Channel2 cluster;
    private final SharedSubscriptionManager sharedSubscriptionTree;

    private UI ui;

    @Inject
    ClientDetailView(final ViewContext viewContext,
                     final NavigationContext navigationContext,
                     final EventBus2 eventBus,
                     @BackgroundExecutor final ListeningExecutorService loadExecutor,
                     @CallbackExecutorQualifier final ListeningExecutorService callbackExecutor,
                     final ClientDetailHelper subscriptionProvider,
                     final AuthorizationContext authorizationContext,
                     final ClientDataService clientDataService,
                     final ClientSessionStore sessionManager,
                     final Channel2 cluster,
                     final SharedSubscriptionManager sharedSubscriptionTree) {

        super(viewContext, navigationContext, callbackExecutor);

        this.callbackExecutor = callbackExecutor;
        this.loadExecutor = loadExecutor;
        this.subscriptionProvider = subscriptionProvider;
        this.authorizationContext = authorizationContext;
        this.clientDataService = clientDataService;
        this.sessionManager = sessionManager;
        this.cluster = cluster;
        this.sharedSubscriptionTree = sharedSubscriptionTree;

        // Registers this view instance with the event bus as soon as it is constructed.
        eventBus.register(this);
    }

    @Override
    public ListenableFuture<Component> load() {
        // Completed either with rootLayout (success, denied access) or with an exception; the
        // fetch callback completes it later, not this method.
        final SettableFuture<Component> future = SettableFuture.create();

        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout = createRootLayout();
                    rootLayout.setId(ClientDetailView.VIEW_NAME);
                    // Stored in a field because the callback and every button listener later read
                    // it from other threads.
                    ui = getUI();

                    // Access is checked before any data is fetched; on denial the view navigates
                    // to "Error" and completes with the still-empty root layout, so no fetch is
                    // started.
                    if (!AccessChecker.canAccessClient(authorizationContext, getClientId(ui))) {
                        final VaadinSession session = ui.getSession();
                        // Navigation changes UI state from a background thread, so the Vaadin
                        // session must be held; the finally releases it even when navigateTo
                        // throws.
                        session.lock();
                        try {
                            ui.getNavigator().navigateTo("Error");
                            future.set(rootLayout);
                            return;
                        } finally {
                            session.unlock();
                        }
                    }

                    // The helper is given the UI before any panel that receives it is built in the
                    // callback.
                    subscriptionProvider.setUi(ui);

                    // Created here, before the fetch starts, so the callback always has a layout
                    // to attach, even when the fetched data is null and nothing is added to it.
                    contentLayout = new StyledVerticalLayout();
                    contentLayout.setSizeFull();
                    contentLayout.setMargin(true);
                    contentLayout.setSpacing(false);
                    contentLayout.setStyleName("hmq-content");
                    contentLayout.setId("hmq-content");

                    clientId = readClientIdFromUrl();

                    final ListenableFuture<ClientData> clientFuture = clientDataService.fetchClientData(clientId);

                    // Callback runs on callbackExecutor; if fetchClientData itself throws, the
                    // catch below fails the future instead.
                    Futures.addCallback(clientFuture, new ClientLoadCallback(future), callbackExecutor);

                } catch (final Exception e) {
                    future.setException(e);
                }
            }
        });

        return future;
    }

    @NotNull
    private String readClientIdFromUrl() {
        try {
            final String uriFragment = ui.getPage().getUriFragment();
            final int length = VIEW_NAME.length();
            // Skip the view name plus two separator characters
            final String base64url = uriFragment.substring(2 + length);
            // Decoded bytes are read as UTF-8, so ids with non-ASCII characters round-trip through
            // the URL.
            return new String(BaseEncoding.base64Url().decode(base64url), Charsets.UTF_8);
        } catch (final Exception e) {
            LOG.debug("Exception thrown at URL decoding: ", e);
        }
        return "";
    }

    @Override
    public VerticalLayout getLoadingLayout() {
        // Returns null until createLoadingLayout() has run; the callback hides this same instance,
        // so it relies on that call having happened first.
        return loadingLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // Indeterminate because the fetch reports no progress.
        progressBar.setIndeterminate(true);

        final HorizontalLayout infoLayout = new StyledHorizontalLayout();
        infoLayout.setStyleName("hmq-loading-refresh-info");
        infoLayout.addComponent(new Label("Loading Client Detail...."));

        final Label takeTimeLabel = new Label("Depending on the number of available sessions this can take a few minutes.");
        takeTimeLabel.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, infoLayout, takeTimeLabel);

        return loadingLayout;
    }

    /**
     * Heading and session info are built in both cases; subscriptions are added only when the
     * client was found and the caller may see both plain and shared subscriptions. The order of
     * calls is the order of components on the page.
     */
    private void refreshContent() {
        if (clientFound) {
            buildHeading();
            buildSessionInfo();
            final String clientId = getClientId(ui);
            if (AccessChecker.canViewSubscriptions(authorizationContext, clientId)
                    && AccessChecker.canViewSharedSubscriptions(authorizationContext, clientId)) {
                buildSubscriptions();
            }
        } else {
            buildHeading();
            buildSessionInfo();
        }
    }

    private void buildHeading() {
        final HorizontalLayout heading = new StyledHorizontalLayout();
        heading.setSizeFull();
        heading.setSpacing(false);
        heading.setMargin(false);
        heading.setStyleName("hmq-client-detail-heading");

        heading.addComponent(createStatusIcon());

        final VerticalLayout headingInfo = new StyledVerticalLayout();
        headingInfo.setSizeUndefined();
        headingInfo.setSpacing(false);
        headingInfo.setMargin(false);
        headingInfo.setStyleName("hmq-client-detail-heading-info");

        // buildConnectedHeading dereferences clientDetails, so it is reached only when clientFound
        // is true.
        if (clientFound) {
            buildConnectedHeading(heading, headingInfo);
        } else {
            buildNotFoundHeading(heading, headingInfo);
        }

        contentLayout.addComponent(heading);
    }

    private void buildSessionInfo() {
        final Label sessionInfoLabel = new Label("Session Information");
        sessionInfoLabel.addStyleName("hmq-sub-title");

        final Spacer spacer = new Spacer();

        contentLayout.addComponents(sessionInfoLabel, spacer);

        // The panels read clientData and clientDetails, which are only filled in when the client
        // was found.
        if (clientFound) {
            final String clientId = getClientId(ui);
            final ClientInfoPanel clientInfoPanel = new ClientInfoPanel(
                    clientDetails,
                    subscriptionProvider
            );
            final SessionInfoPanel sessionInfoPanel = new SessionInfoPanel(
                    clientData,
                    subscriptionProvider,
                    authorizationContext,
                    clientId
            );
            final SessionActionsPanel sessionActionsPanel = new SessionActionsPanel(
                    clientData,
                    subscriptionProvider,
                    authorizationContext,
                    clientId
            );
            final HorizontalLayout layout = new StyledHorizontalLayout();
            layout.setSizeFull();
            layout.setSpacing(true);
            layout.setMargin(false);

            // Either permission is enough to show the status panel; without both, the row holds
            // three panels instead of four.
            if (AccessChecker.canViewSessionStatus(authorizationContext, clientId) || AccessChecker.canViewClientSession(authorizationContext, clientId)) {
                final SessionStatusPanel sessionStatusPanel = new SessionStatusPanel(
                        clientData.getConnection(),
                        subscriptionProvider,
                        clientData.getClientInfo(),
                        authorizationContext,
                        clientId
                );
                layout.addComponents(clientInfoPanel, sessionInfoPanel, sessionStatusPanel, sessionActionsPanel);
            } else {
                layout.addComponents(clientInfoPanel, sessionInfoPanel, sessionActionsPanel);
            }

            contentLayout.addComponent(layout);
        } else {
            final Label noSessionLabel = new Label("There is no session information available for this client-ID");
            noSessionLabel.setStyleName("hmq-value");
            contentLayout.addComponent(noSessionLabel);
        }
    }

    private void buildSubscriptions() {
        final HorizontalLayout subscriptionsHeading = new StyledHorizontalLayout();
        subscriptionsHeading.setStyleName("hmq-sub-title");
        subscriptionsHeading.setSpacing(false);
        subscriptionsHeading.setMargin(false);

        final Label subscriptionsLabel = new Label("Subscriptions");
        final ActionBar subscriptionsActions = subscriptionProvider.subscriptionsHelp();

        subscriptionsHeading.addComponents(subscriptionsLabel, subscriptionsActions);

        final HorizontalLayout sharedHeading = new StyledHorizontalLayout();
        sharedHeading.setStyleName("hmq-sub-title");
        sharedHeading.setSpacing(false);
        sharedHeading.setMargin(false);

        final Label sharedLabel = new Label("Shared Subscriptions");
        final ActionBar sharedActions = subscriptionProvider.sharedSubscriptionsHelp();

        sharedHeading.addComponents(sharedLabel, sharedActions);

        // Raw types: the helper's split result is used untyped and each list is cast on lookup
        // below.
        final ImmutableSet subscriptions = clientDetails.getSubscriptions();
        final Map subscriptionsMap = subscriptionProvider.splitSharedSubscriptions(subscriptions, sharedSubscriptionTree);

        // Map.get returns null for a key the split result lacks, and that null is then handed to
        // the panel as its list.
        final SubscriptionsPanel singleSubscriptionsPanel = new SubscriptionsPanel(
                (List) subscriptionsMap.get(SINGLE_TYPE),
                clientDetails.getClientId(),
                cluster, sessionManager.getNodeForClient(clientDetails.getClientId()),
                subscriptionProvider
        );

        final SharedSubscriptionsPanel sharedSubscriptionsPanel = new SharedSubscriptionsPanel(
                (List) subscriptionsMap.get(SHARED_TYPE),
                clientDetails.getClientId(),
                cluster, sessionManager.getNodeForClient(clientDetails.getClientId()),
                sharedSubscriptionTree,
                subscriptionProvider
        );

        // Each section is heading, spacer, then panel; plain subscriptions come before shared
        // ones.
        contentLayout.addComponents(subscriptionsHeading, new Spacer(), singleSubscriptionsPanel);
        contentLayout.addComponents(sharedHeading, new Spacer(), sharedSubscriptionsPanel);
    }

    private void buildNotFoundHeading(final HorizontalLayout heading, final VerticalLayout headingInfo) {
        // Uses the raw id from the URL; abbreviate caps it at 75 characters, e.g. a 100-char id
        // becomes its first 72 chars plus "...".
        final Label topInfo = new Label(StringUtils.abbreviate(clientId, 75));
        topInfo.setStyleName("hmq-client-header-top-info");

        final Label subInfo = new Label("Client not found");
        subInfo.setStyleName("hmq-client-header-sub-info");

        headingInfo.addComponents(topInfo, subInfo);

        heading.addComponent(headingInfo);

        heading.addComponent(createRefreshButton());
    }

    private void buildConnectedHeading(final HorizontalLayout heading, final VerticalLayout headingInfo) {
        // The cap here is 56 rather than 75, since this heading may also hold the disconnect and
        // remove-session buttons; an 80-char id shows as 53 chars plus "...".
        final Label topInfo = new Label(StringUtils.abbreviate(clientDetails.getClientId(), 56));
        topInfo.setStyleName("hmq-client-header-top-info");

        // Shows "connected" only when the details and the connection object agree; if either says
        // otherwise the heading reads "disconnected".
        final Label subInfo = new Label((clientDetails.isConnected() && connected) ? "connected" : "disconnected");
        subInfo.setStyleName("hmq-client-header-sub-info");

        headingInfo.addComponents(topInfo, subInfo);

        heading.addComponent(headingInfo);

        heading.addComponent(createRefreshButton());

        // A disconnect is offered only when the connection object reports a live connection.
        if (connected) {
            heading.addComponent(createDisconnectButton());
        }

        // Removing a session is offered only when at least one session exists, whether or not the
        // client is connected.
        if (clientDetails.getSessionCount() > 0L) {
            heading.addComponent(createRemoveSessionButton());
        }
    }

    @NotNull
    private Label createStatusIcon() {
        final Label statusIcon = new Label();
        statusIcon.setStyleName("hmq-client-icon");
        // Green only for a found and connected client; a found but disconnected client and an
        // unknown client both get red.
        if (clientFound) {
            if (connected) {
                statusIcon.setCaption("");
                statusIcon.addStyleName("hmq-client-icon-green");
            } else {
                statusIcon.setCaption("");
                statusIcon.addStyleName("hmq-client-icon-red");
            }
        } else {
            statusIcon.setCaption("");
            statusIcon.addStyleName("hmq-client-icon-red");
        }
        return statusIcon;
    }

    @NotNull
    private Button createDisconnectButton() {
        final Button button = new Button("Disconnect Client");
        button.setIcon(FontAwesome.STOP_CIRCLE_O);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-disconnect-client-button");
        // The listener is given the values at build time, including whether the session count is
        // zero; they are not re-read on click, so the page must be refreshed to see new state.
        button.addClickListener(new DisconnectClientListener(
                ui,
                clientDetails.getClientId(),
                clientDetails.getSessionCount() == 0L,
                clientDetails.getSessions(),
                sessionManager
        ));

        return button;
    }

    @NotNull
    private Button createRemoveSessionButton() {
        final Button button = new Button("Remove Session");
        button.setIcon(FontAwesome.TRASH);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-invalidate-session-button");
        // Receives the connected flag as it stood when the page was built, along with the cluster
        // channel.
        button.addClickListener(new RemoveSessionListener(ui, clientDetails.getClientId(), connected, sessionManager, cluster));

        return button;
    }

    @NotNull
    private Button createRefreshButton() {
        final Button button = new Button(" Refresh Page");
        button.setIcon(FontAwesome.REFRESH);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-refresh-page-button");
        // Reloading the page runs the whole load() sequence again, since the view holds no live
        // subscription to client changes.
        button.addClickListener((Button.ClickListener) clickEvent -> ui.getPage().reload());

        return button;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @Override
    public String getMenuId() {
        return PARENT_VIEW_NAME;
    }

    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Bridges the fetch future to the view's future: onSuccess forwards to onLoaded, and onFailure
     * passes the throwable straight to the view's future, leaving the loading layout in place.
     */
    private class ClientLoadCallback implements FutureCallback {

        @NotNull
        private final SettableFuture<Component> future;

        private ClientLoadCallback(@NotNull final SettableFuture<Component> future) {
            this.future = future;
        }

        public void onLoaded(@Nullable final ClientData clientData) {
            // A null result skips every builder, so an empty content layout is attached and the
            // "not found" page is not shown either.
            if (clientData != null) {
                ClientDetailView.this.clientData = clientData;
                // Must run before refreshContent(): the builders and button factories read these
                // four fields rather than the argument.
                ClientDetailView.this.connected = ClientDetailView.this.clientData.getConnection() != null && ClientDetailView.this.clientData.getConnection().isConnected();
                ClientDetailView.this.clientDetails = ((ClientDetailView.this.clientData.getClientInfo()) != null) ? ClientDetailView.this.clientData.getClientInfo().getDetails() : null;
                ClientDetailView.this.clientFound = ClientDetailView.this.clientData.getClientInfo() != null && ClientDetailView.this.clientData.getClientInfo().isFound();

                refreshContent();
            }

            // A null session means the UI is no longer attached; the future is then completed
            // without touching any component.
            final VaadinSession session = ui.getSession();
            if (session != null) {
                session.lock();
                try {
                    rootLayout.addComponent(contentLayout);
                    loadingLayout.setVisible(false);
                } finally {
                    session.unlock();
                    // Set in the finally so the future completes even when attaching the content
                    // throws.
                    future.set(rootLayout);
                }
            } else {
                future.set(rootLayout);
            }
        }

        @Override
        public void onFailure(@NotNull final Throwable throwable) {
            future.setException(throwable);
        }

        @Override
        public void onSuccess(@Nullable final Object result) {
            onLoaded((ClientData) result);
        }
    }
}
