/*
 * Replies to a node summary request with this node's dashboard metrics.
 */
package app.backup.log;

import annotations.NotNull;

import app.dashboard.SummaryFactory;
import app.dashboard.SummaryProvider;
import app.dispatch.RequestHandler;
import app.node.NodeSummaryType;

import javax.inject.Inject;

import messaging.RequestResponse;

/**
 * Answers a {@link NodeSummaryType} request with this node's dashboard summary.
 */
public class BackupLogSummaryHandler implements RequestHandler<NodeSummaryType> {

    private final @NotNull SummaryProvider summaryProvider;

    @Inject
    BackupLogSummaryHandler(final @NotNull SummaryFactory summaryFactory) {
        // One summary provider per handler, built in the constructor; each request reads its
        // metrics at that moment.
        this.summaryProvider = summaryFactory.create();
    }

    @Override
    public void handle(final NodeSummaryType request, final RequestResponse response, final String sender) {
        response.sendResult(summaryProvider.getDashboardMetrics());
    }
}
