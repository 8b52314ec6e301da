/*
 * Handles a prerequisite query from another node by running the import listener's check for that
 * sender. It always answers with a PrerequisiteResult, whether the check succeeds, yields null or
 * fails.
 */
package app.backup;

import annotations.NotNull;
import annotations.Nullable;

import app.dispatch.RequestHandler;
import app.export.ExportQuery;
import app.export.PrerequisiteResult;
import app.export.PrerequisiteResult.Outcome;

import backup.importer.ImportListener;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import errors.ErrorReporter;

import messaging.RequestResponse;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Answers a node that wants to restore a backup with this node's prerequisite check, as a
 * {@link PrerequisiteResult}; a failed check answers EXCEPTIONALLY.
 */
@Singleton
public class ExportQueryHandler implements RequestHandler<ExportQuery> {

    /**
     * A provider, so the listener is fetched on each request rather than at construction.
     */
    private final @NotNull Provider<ImportListener> importListener;

    @Inject
    ExportQueryHandler(final @NotNull Provider<ImportListener> importListener) {
        this.importListener = importListener;
    }

    @Override
    public void handle(final @NotNull ExportQuery request, final @NotNull RequestResponse response, final @NotNull String sender) {
        // The callback runs on directExecutor: on the thread that completes the check, or right
        // away if the check has already completed.
        Futures.addCallback(importListener.get().checkPrerequisites(sender), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Outcome outcome) {
                response.sendResult(new PrerequisiteResult(outcome == null ? Outcome.EXCEPTIONALLY : outcome));
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // The failure is reported and still answered, so the asking node gets a result
                // either way.
                ErrorReporter.report(t);
                response.sendResult(new PrerequisiteResult(Outcome.EXCEPTIONALLY));
            }
        }, MoreExecutors.directExecutor());
    }
}
