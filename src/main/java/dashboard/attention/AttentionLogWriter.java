/*
 * Keeps the current attention log and refreshes it on a fixed schedule. Each refresh asks the
 * entry collector for a fresh list and, on success, swaps in a new copy-on-write list. Readers
 * therefore get whichever complete list was last published.
 */
package dashboard.attention;

import app.config.ConfigReader;

import annotations.NotNull;
import annotations.Nullable;
import annotations.ThreadSafe;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import controlcenter.executor.CallbackExecutorQualifier;

import dashboard.warning.EntryCollector;

import model.AttentionEntry;

import errors.ErrorReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@ThreadSafe
public class AttentionLogWriter implements AttentionLogSource {

    private static final Logger LOG = LoggerFactory.getLogger(AttentionLogWriter.class);

    /**
     * Volatile and replaced as a whole rather than edited, so a reader holding a reference keeps a
     * consistent snapshot.
     */
    private volatile CopyOnWriteArrayList<AttentionEntry> entries;

    private final ListeningScheduledExecutorService scheduler;
    private final ListeningExecutorService executor;
    private final ConfigReader config;
    private final EntryCollector entryCollector;

    @Inject
    public AttentionLogWriter(final @CallbackExecutorQualifier ListeningScheduledExecutorService scheduler, final @CallbackExecutorQualifier ListeningExecutorService executor, final ConfigReader config, final EntryCollector entryCollector) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.config = config;
        this.entryCollector = entryCollector;
    }

    /**
     * Delay from config is in milliseconds and is used both for the first run and between runs.
     */
    @PostConstruct
    public void start() {
        this.entries = new CopyOnWriteArrayList<>();

        final int writeDelay = config.getInt("control-center.dashboard.attention_log.write.delay");
        scheduler.scheduleWithFixedDelay(() -> {
            // The catch keeps one failed write from ending the schedule, because
            // scheduleWithFixedDelay stops repeating once a run throws.
            try {
                writeEntries();
            } catch (Exception e) {
                LOG.debug("Exception thrown while writing attention log: ", e);
            }
        }, writeDelay, writeDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public List<AttentionEntry> getEntries() {
        return entries;
    }

    @Override
    public void writeEntries() {
        Futures.addCallback(entryCollector.collect(), new FutureCallback<List<AttentionEntry>>() {
            @Override
            public void onSuccess(final @Nullable List<AttentionEntry> newEntries) {
                // A null result keeps the previous log unchanged.
                if (newEntries == null) {
                    return;
                }

                // Copies the result into a new list instead of adding to the old one, so stale
                // entries disappear.
                entries = new CopyOnWriteArrayList<>(newEntries);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                ErrorReporter.report(t);
                LOG.debug("Writing attention log failed: ", t);
            }
        }, executor);
    }
}
