/*
 * Shows the dashboard by building its whole component tree inside load, as a task on the
 * background executor, and returning it as a future. Each load reads the DashboardProvider's node
 * summaries and attention entries at that moment, so a new load shows the figures then current.
 * The content and loading layouts are kept in fields so the getters can return them.
 */
package controlcenter.ui;

import annotations.NotNull;

import app.mqtt.packet.ViewContext;

import base.AbstractView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import controlcenter.executor.BackgroundExecutor;

import dashboard.DashboardProvider;

import layouts.StyledVerticalLayout;

import model.AttentionEntry;
import model.Severity;

import navigation.NavigationContext;

import summary.NodeSummary;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The dashboard: the cluster's node count, every node's summary and the merged attention entries
 * of all nodes, as the {@link DashboardProvider} last collected them.
 */
public class DashboardView extends AbstractView {

    /**
     * ControlCenterUI uses "Dashboard" as the menu key and as the default navigation target.
     */
    public static final String VIEW_NAME = "Dashboard";

    private final @NotNull DashboardProvider dashboard;
    private final @NotNull ListeningExecutorService executor;
    /**
     * Assigned inside the load task, so getContentLayout returns null until that task has run.
     */
    private VerticalLayout contentLayout;
    private VerticalLayout loadingLayout;

    @Inject
    DashboardView(
            final @NotNull ViewContext viewContext,
            final @NotNull NavigationContext navigationContext,
            final @BackgroundExecutor @NotNull ListeningExecutorService executor,
            final @NotNull DashboardProvider dashboard) {
        super(viewContext, navigationContext, executor);
        this.executor = executor;
        this.dashboard = dashboard;
    }

    @Override
    public @NotNull ListenableFuture<Component> load() {
        return executor.submit(() -> {
            final CssLayout root = createRootLayout();
            contentLayout = new StyledVerticalLayout();
            contentLayout.setMargin(false);
            contentLayout.setId("hmq-content");

            // The node count is the size of the summary map, so three nodes give "Cluster nodes:
            // 3".
            final Label nodes = new Label(VaadinIcons.CLUSTER.getHtml() + " Cluster nodes: " +
                    dashboard.getNodeSummaries().size(), ContentMode.HTML);
            nodes.addStyleName(ValoTheme.LABEL_H3);

            final Grid<NodeSummary> summaries = new Grid<>("Nodes");
            summaries.setWidth("100%");
            // At least one row high: no nodes gives 1 row and four nodes give 4 rows.
            summaries.setHeightByRows(Math.max(1, dashboard.getNodeSummaries().size()));
            summaries.addColumn(NodeSummary::getNodeId).setCaption("Node");
            summaries.addColumn(s -> s.status().getHostName()).setCaption("Host");
            summaries.addColumn(s -> s.status().getVersion()).setCaption("Version");
            summaries.addColumn(s -> s.getConnections().latest()).setCaption("Connections");
            summaries.addColumn(s -> s.getSubscriptions().latest()).setCaption("Subscriptions");
            summaries.addColumn(s -> s.status().getIncomingMessageCount()).setCaption("Incoming");
            summaries.addColumn(s -> s.status().getOutgoingMessageCount()).setCaption("Outgoing");
            summaries.addColumn(s -> s.getRetainedMessages().latest()).setCaption("Retained");
            summaries.addColumn(s -> s.getQueuedMessages().latest()).setCaption("Queued");
            // The raw figure gets " %" appended, so 42 becomes "42 %".
            summaries.addColumn(s -> s.status().getCpuUsage() + " %").setCaption("CPU");
            summaries.addColumn(s -> s.status().getDiskUsage() + " %").setCaption("Disk");
            // The rows are copied into a list from the map's values, so they appear in the map's
            // iteration order.
            summaries.setItems(new ArrayList<>(dashboard.getNodeSummaries().values()));

            // The list is fetched once and used for both the row height and the items, so the two
            // agree.
            final List<AttentionEntry> entries = dashboard.getEntries();
            final Grid<AttentionEntry> attention = new Grid<>("Attention");
            attention.setWidth("100%");
            attention.setHeightByRows(Math.max(1, entries.size()));
            // A WARN entry shows the warning icon and any other severity shows the info icon. The
            // HtmlRenderer draws the icon's HTML.
            attention.addColumn(e -> (e.getSeverity() == Severity.WARN ? VaadinIcons.WARNING : VaadinIcons.INFO_CIRCLE).getHtml(),
                    new com.vaadin.ui.renderers.HtmlRenderer()).setCaption("").setWidth(60);
            // The timestamp is taken as milliseconds since the epoch and printed as ISO-8601 in
            // UTC, so 0 shows as 1970-01-01T00:00:00Z.
            attention.addColumn(e -> Instant.ofEpochMilli(e.getTimestamp()).toString()).setCaption("Time").setWidth(240);
            // The message goes through the HtmlRenderer, so markup in it is rendered instead of
            // shown as text.
            attention.addColumn(AttentionEntry::getMessage, new com.vaadin.ui.renderers.HtmlRenderer()).setCaption("Message");
            attention.setItems(entries);

            contentLayout.addComponents(nodes, summaries, attention);
            root.addComponent(contentLayout);
            return root;
        });
    }

    @Override
    public String getTitle() {
        return "Dashboard";
    }

    @Override
    public String getTitleStyle() {
        return "hmq-dashboard-title";
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @Override
    public String getMenuId() {
        // Equals the MENU key "Dashboard" in ControlCenterUI, which selectMenu compares against to
        // mark this entry.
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
        // A new layout is built on every call, and the field keeps the latest one for
        // getLoadingLayout.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setStyleName("hmq-loading");
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setIndeterminate(true);
        loadingLayout.addComponents(new Label("Loading the dashboard...."), progressBar);
        return loadingLayout;
    }
}
