/*
 * Takes the client ids reported missing for a node and requests two loads from that node, buckets
 * and subscriptions, both filtered to those ids. It counts the ids in a metric and binds
 * resultFuture to the merge of both loads. A failed request fails the future and is reported with
 * the node id.
 */
package cluster.subscriptions;

import annotations.NotNull;

import app.kind.RetainedMessageService;

import futures.FutureUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import errors.ErrorReporter;

import java.util.Set;

import metrics.MetricsHolder;

import buckets.ClientIdFilter;

public class MissingSessionsCallback implements FutureCallback<Set<String>> {

    @NotNull
    private final String nodeId;


    @NotNull
    private final SettableFuture<Void> resultFuture;


    @NotNull
    private final RetainedMessageService sessionStore;


    @NotNull
    private final MetricsHolder metrics;

    public MissingSessionsCallback(@NotNull String nodeId, @NotNull SettableFuture<Void> resultFuture, @NotNull RetainedMessageService sessionStore, @NotNull MetricsHolder metrics) {
        this.nodeId = nodeId;
        this.resultFuture = resultFuture;
        this.sessionStore = sessionStore;
        this.metrics = metrics;
    }

    @Override
    public void onSuccess(Set<String> missingClientIds) {
        loadSessions(missingClientIds);
    }

    public void loadSessions(Set<String> missingClientIds) {
        // One filter instance is shared by both loads.
        ClientIdFilter filter = new ClientIdFilter(missingClientIds);
        // Both loads are requested before waiting on either.
        ListenableFuture<Void> bucketLoad = sessionStore.loadAllBuckets(nodeId, filter);
        ListenableFuture<?> topicLoad = sessionStore.loadSubscriptions(nodeId, filter);
        // Counts missing client ids, not loads.
        metrics.getCounter87().inc(missingClientIds.size());

        // topicLoad has a wildcard type, so it is converted to a Void future before merging.
        resultFuture.setFuture(FutureUtils.merge(bucketLoad, FutureUtils.toVoidFuture(topicLoad)));
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        // The future is failed before reporting, so anything waiting on it is released before the
        // report is made.
        resultFuture.setException(t);
        ErrorReporter.report("Missing sessions request failed for node " + nodeId, t);
    }
}
