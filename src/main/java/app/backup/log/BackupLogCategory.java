/*
 * Replies to a node entries request with a list copy of this node's attention log entries.
 */
package app.backup.log;

import annotations.NotNull;

import app.dispatch.RequestHandler;
import app.node.NodeEntriesType;

import dashboard.attention.AttentionLogFactory;
import dashboard.attention.AttentionLogSource;

import java.util.ArrayList;

import javax.inject.Inject;

import messaging.RequestResponse;

/**
 * Answers a {@link NodeEntriesType} request with this node's attention entries.
 */
public class BackupLogCategory implements RequestHandler<NodeEntriesType> {

    private final @NotNull AttentionLogSource attentionLog;

    @Inject
    BackupLogCategory(final @NotNull AttentionLogFactory attentionLogFactory) {
        // Created once, when the handler is built, and reused for every request.
        this.attentionLog = attentionLogFactory.create();
    }

    @Override
    public void handle(final NodeEntriesType request, final RequestResponse response, final String sender) {
        // The copy holds the entries as they were when the request was answered.
        response.sendResult(new ArrayList<>(attentionLog.getEntries()));
    }
}
