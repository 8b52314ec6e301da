/*
 * Shows the clients of the cluster as a filterable, sortable, paged grid. load first rebuilds the
 * ClientStore contents on the background executor and only then builds the layout on the same
 * executor. The grid reads its pages from a ClientListProvider over that store. The provider's
 * filter map is rebuilt from the id and status inputs on every change, and clicking a row
 * navigates to the client's detail view with the id encoded in the navigation state.
 */
package app.ui.client;

import annotations.NotNull;

import app.client.ClientListProvider;
import app.client.ClientStore;
import app.client.TopicSubscription;
import app.mqtt.packet.ViewContext;

import base.AbstractView;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import controlcenter.executor.BackgroundExecutor;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import navigation.NavigationContext;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The clients of the cluster, read into the {@link ClientStore} when the view is entered: a paged
 * list, filtered by the start of the client id and by the connection status, sortable by id and
 * status. A row opens the client's detail view.
 */
public class ClientsView extends AbstractView {

    public static final String VIEW_NAME = "Clients";

    /**
     * These strings serve as column captions, sort properties and filter keys, and they equal the
     * entity property names that ApplyUpdatesTransaction writes.
     */
    static final String CLIENT_ID = "Client ID";
    static final String CONNECTION_STATUS = "Connection Status";
    /**
     * The status choice for no restriction; filter leaves the status key out for it.
     */
    static final String ANY = "Any";

    private final @NotNull ClientStore clientStore;
    private final @NotNull ListeningExecutorService executor;
    /**
     * Both layouts stay null until load or createLoadingLayout assigns them, and the getters
     * return whatever is set.
     */
    private VerticalLayout contentLayout;
    private VerticalLayout loadingLayout;

    @Inject
    ClientsView(final @NotNull ViewContext viewContext,
                final @NotNull NavigationContext navigationContext,
                final @BackgroundExecutor @NotNull ListeningExecutorService executor,
                final @NotNull ClientStore clientStore) {
        super(viewContext, navigationContext, executor);
        this.executor = executor;
        this.clientStore = clientStore;
    }

    @Override
    public @NotNull ListenableFuture<Component> load() {
        // The layout is built only after readClients finishes. If readClients throws, the returned
        // future fails and no layout is built.
        return Futures.transform(executor.submit(this::readClients), ignored -> {
            final CssLayout root = createRootLayout();
            contentLayout = new StyledVerticalLayout();
            contentLayout.setMargin(false);
            contentLayout.setId("hmq-content");

            // The configurable filter lets each setFilter call replace the whole filter map the
            // grid queries with.
            final ConfigurableFilterDataProvider<TopicSubscription, Void, Map<String, Object>> rows =
                    new ClientListProvider(clientStore).withConfigurableFilter();

            final TextField idFilter = new TextField();
            idFilter.setPlaceholder("Client ID starts with");
            idFilter.setId("hmq-clients-filter-id");
            final ComboBox<String> statusFilter = new ComboBox<>();
            statusFilter.setItems(ANY, "Yes", "No");
            statusFilter.setValue(ANY);
            // With no empty selection and no typing, the user can only pick one of the three
            // items.
            statusFilter.setEmptySelectionAllowed(false);
            statusFilter.setTextInputAllowed(false);
            statusFilter.setPlaceholder(CONNECTION_STATUS);
            // Both listeners read both inputs, so a change in either rebuilds the full map; for
            // example "sen" with "Yes" gives a map with Client ID "sen" and Connection Status
            // "Yes".
            idFilter.addValueChangeListener(e -> rows.setFilter(filter(idFilter.getValue(), statusFilter.getValue())));
            statusFilter.addValueChangeListener(e -> rows.setFilter(filter(idFilter.getValue(), statusFilter.getValue())));

            final Button refresh = new Button("Refresh", VaadinIcons.REFRESH);
            // Refresh reloads the whole browser page rather than only the grid.
            refresh.addClickListener(e -> getUI().getPage().reload());

            final Grid<TopicSubscription> grid = new Grid<>();
            grid.setId("hmq-clients-grid");
            grid.setWidth("100%");
            grid.addColumn(TopicSubscription::getClientId).setCaption(CLIENT_ID).setSortProperty(CLIENT_ID);
            // This column shows text, but it sorts by the CONNECTION_STATUS property.
            grid.addColumn(row -> row.isConnected() ? "connected" : "disconnected")
                    .setCaption(CONNECTION_STATUS).setSortProperty(CONNECTION_STATUS);
            grid.addColumn(TopicSubscription::getTopic).setCaption("Topic").setSortable(false);
            grid.setDataProvider(rows);
            // The clicked row's client id is turned into a navigation state by detailState.
            grid.addItemClickListener(e -> getUI().getNavigator().navigateTo(detailState(e.getItem().getClientId())));

            contentLayout.addComponents(new StyledHorizontalLayout(idFilter, statusFilter, refresh), grid);
            root.addComponent(contentLayout);
            return root;
        }, executor);
    }

    /**
     * Reads the clients of all nodes into a fresh snapshot of the store.
     */
    private Void readClients() throws Exception {
        // Synchronizing on the store serializes the close and re-initialization when several loads
        // run at once. get blocks the background thread until initialization completes and
        // rethrows its failure, which then fails load.
        synchronized (clientStore) {
            clientStore.closeStore(false);
            clientStore.initializeAsync().get();
        }
        return null;
    }

    /**
     * The store's filter: the id prefix when one is given, the status unless it is {@link #ANY}.
     */
    static @NotNull Map<String, Object> filter(final String idPrefix, final String status) {
        final Map<String, Object> filter = new HashMap<>();
        // A null or empty prefix adds no key, so every client id matches.
        if (idPrefix != null && !idPrefix.isEmpty()) {
            filter.put(CLIENT_ID, idPrefix);
        }
        // Both null and ANY leave the connection status unrestricted.
        if (status != null && !ANY.equals(status)) {
            filter.put(CONNECTION_STATUS, status);
        }
        return filter;
    }

    /**
     * The navigation state of a client's detail view: its id in base64url.
     */
    static @NotNull String detailState(final @NotNull String clientId) {
        // Base64url keeps characters such as "/" in a client id out of the navigation path; for
        // example the id "ab" becomes the view name, a slash, then "YWI=".
        return ClientDetailView.VIEW_NAME + "/" + BaseEncoding.base64Url().encode(clientId.getBytes(Charsets.UTF_8));
    }

    @Override
    public String getTitle() {
        return "Clients";
    }

    @Override
    public String getTitleStyle() {
        return "hmq-clients-title";
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @Override
    public String getMenuId() {
        return VIEW_NAME;
    }

    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public VerticalLayout getLoadingLayout() {
        return loadingLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        // The loading layout is kept in the field so getLoadingLayout returns this same instance.
        // The bar is indeterminate because the load reports no progress.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setStyleName("hmq-loading");
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setIndeterminate(true);
        loadingLayout.addComponents(new Label("Loading Clients...."), progressBar);
        return loadingLayout;
    }
}
