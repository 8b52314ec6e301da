/*
 * Runs every warning provider against one shared list. It returns a future of a copy of that list,
 * which completes once all the providers' pending futures have succeeded.
 */
package dashboard.warning;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import model.AttentionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Gathers this node's attention entries from every {@link WarningProvider}.
 */
public class EntryCollector {

    private final @NotNull Set<WarningProvider> warningProviders;

    @Inject
    public EntryCollector(final @NotNull Set<WarningProvider> warningProviders) {
        this.warningProviders = warningProviders;
    }

    public @NotNull ListenableFuture<List<AttentionEntry>> collect() {
        // Synchronized because asynchronous providers may add to it from other threads after apply
        // returns.
        final List<AttentionEntry> entries = Collections.synchronizedList(new ArrayList<>());
        final List<ListenableFuture<?>> pending = new ArrayList<>();
        for (final WarningProvider provider : warningProviders) {
            final Object result = provider.apply(entries);
            // A provider that returns null, or anything other than a future, is already done and
            // is not waited for.
            if (result instanceof ListenableFuture) {
                pending.add((ListenableFuture<?>) result);
            }
        }
        // The copy is taken only after every pending future succeeds, and any failure fails the
        // result. With nothing pending, it completes at once.
        return Futures.whenAllSucceed(pending).call(() -> List.copyOf(entries), MoreExecutors.directExecutor());
    }
}
