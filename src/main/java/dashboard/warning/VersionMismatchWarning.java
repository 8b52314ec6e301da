/*
 * Adds a version-mismatch warning to an entry list whenever the cluster check reports true, and
 * logs only when that state changes. The result arrives asynchronously, and the returned future
 * completes after any entry has been added.
 */
package dashboard.warning;

import annotations.NotNull;
import annotations.Nullable;

import directories.BackupDirectories;

import app.kind.NodeStateStore;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import controlcenter.executor.CallbackExecutorQualifier;

import model.AttentionEntry;
import model.AttentionType;
import model.Severity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WarningProvider} that checks if all nodes in the current cluster run the same version.
 * We need to log each condition change and show the warning as long as the condition is true.
 */
@Singleton
public class VersionMismatchWarning implements WarningProvider {

    private static final Logger LOG = LoggerFactory.getLogger(VersionMismatchWarning.class);

    private final @NotNull NodeStateStore clusterService;
    private final @NotNull String localVersion;
    private final @NotNull ListeningExecutorService executor;

    /**
     * The same instance is added on every check while the condition holds. Its timestamp is reset
     * only when the condition starts.
     */
    private final @NotNull AttentionEntry mismatchEntry;

    // We use this to only log each condition change once.
    private final AtomicBoolean warningShown = new AtomicBoolean();

    @Inject
    public VersionMismatchWarning(
            final @NotNull NodeStateStore clusterService,
            final @NotNull BackupDirectories backupDirectories,
            final @NotNull @CallbackExecutorQualifier ListeningExecutorService callbackExecutorService
    ) {
        this.clusterService = clusterService;
        this.localVersion = backupDirectories.getVersion();
        this.executor = callbackExecutorService;
        // Created once with the construction time, which is overwritten on the first transition
        // into the mismatch state.
        this.mismatchEntry = new AttentionEntry(System.currentTimeMillis(), "One or more cluster nodes have different Nimbus versions.<br/>" +
                "The Nimbus Console may not work as expected until every version is the same.", Severity.WARN,
                AttentionType.CONNECTION_LIMIT);
    }

    public @NotNull ListenableFuture<Void> check(final @NotNull List<AttentionEntry> nodeSummary) {
        return checkVersions(nodeSummary);
    }

    private @NotNull SettableFuture<Void> checkVersions(final @NotNull List<AttentionEntry> nodeSummary) {
        final SettableFuture<Void> future = SettableFuture.create();
        // The callback runs on the injected executor, so the list is changed on that thread.
        Futures.addCallback(clusterService.isDrainedAsync(localVersion), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(final @Nullable Boolean isDrained) {
                // Null is handled like false: no entry is added, and the future still succeeds.
                if (isDrained != null && isDrained) {
                    // Only the false-to-true change logs and restamps. Repeated true results just
                    // add the entry again.
                    if (warningShown.compareAndSet(false, true)) {
                        LOG.warn("One or more cluster nodes have a different Nimbus version than: {}", localVersion);
                        mismatchEntry.setTimestamp(System.currentTimeMillis());
                    }
                    nodeSummary.add(mismatchEntry);
                    future.set(null);
                } else {
                    // Only the true-to-false change logs, so a run of matching results logs once.
                    if (warningShown.compareAndSet(true, false)) {
                        LOG.info("Every cluster node has the same Nimbus version: {}", localVersion);
                    }
                    future.set(null);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // A failed lookup fails the returned future, and nothing is added to the list.
                future.setException(t);
            }
        }, executor);
        return future;
    }

    //region ======================================================================================
    // Implementation of interface
    //==============================================================================================

    @Override
    public
    @NotNull
    Object apply(final @NotNull List entries) {
        // Returns the pending future from check as the result, not null.
        return check(entries);
    }

    //endregion
}
