/*
 * Serves license-related node data over a Channel2. fetchAll queries all nodes and gathers each
 * returned NodePage into a map. checkLimits compares a usage value with a limit and a warning
 * limit and writes an INFO, WARN or ERROR event. It remembers the last value and limit so that an
 * unchanged within-limit reading is not logged again. sendMessage pushes one node's status page
 * when a session exists, and reportWarning logs a fixed warning.
 */
package app.license;

import annotations.NotNull;

import nodes.NodePage;
import nodes.NodePageFactory;
import app.license.request.LicenseInfoRequest;
import app.license.request.LicenseStatusRequest;

import futures.FutureUtils;

import directories.BackupDirectories;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import app.response.ClassToken;
import app.response.ResponseType;

import app.binding2.SharedExecutor;

import cluster.dispatch.ClusterConfigProvider;

import status.NodeStatus;

import messages.Messages;

import channel.Channel2;

import eventlog.EventLogger;
import eventlog.LogLevel;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LicenseLimitChecker implements NodeDataProvider {
    @NotNull
    private final Channel2 channel;

    @NotNull
    private final ListeningExecutorService executor;

    @NotNull
    private final EventLogger eventLogger;

    @NotNull
    private final BackupDirectories context;

    @NotNull
    private final ClusterConfigProvider logConfig;

    /**
     * Together with lastLimit, overwritten by every checkLimits call through its finally block. A
     * lastValue of 0 counts as no previous reading, so a value of 0 is never suppressed as a
     * repeat.
     */
    private int lastValue = 0;

    private int lastLimit = 0;

    @Inject
    public LicenseLimitChecker(
            @NotNull Channel2 channel,
            @SharedExecutor @NotNull ListeningExecutorService executor,
            @NotNull EventLogger eventLogger,
            @NotNull BackupDirectories context,
            @NotNull ClusterConfigProvider logConfig) {
        this.channel = channel;
        this.executor = executor;
        this.eventLogger = eventLogger;
        this.context = context;
        this.logConfig = logConfig;
    }

    @Override
    @NotNull
    public ListenableFuture<Map<String, NodePage>> fetchAll() {
        ClassToken<NodePage> token = new ClassToken<NodePage>(NodePage.class);

        Map<String, NodePage> result = new HashMap<>();

        // Each response is stored in result through result::put, with the put calls running on the
        // injected executor.
        ListenableFuture sendFuture = channel.query(LicenseInfoRequest.ALL,
                NodePage.class,
                token,
                false,
                result::put,
                executor);
        SettableFuture<Map<String, NodePage>> future = SettableFuture.create();
        // The returned future is tied to sendFuture through FutureUtils.completeWith, with result
        // passed as the map to complete it with.
        FutureUtils.completeWith(sendFuture, future, result);
        return future;
    }

    @Override
    @NotNull
    public synchronized ListenableFuture<Void> checkLimits(int value, int limit, int warningLimit) {
        try {
            if (value <= limit) {
                // Example: calling (50, 100, 120) twice in a row logs INFO only the first time.
                // The second call returns at once because the value and limit are unchanged. A
                // limit of 0 or less never logs.
                if ((lastValue != 0 && value == lastValue && limit == lastLimit) || limit <= 0) {
                    return Futures.immediateFuture(null);
                }

                // Within-limit INFO events are written only when logging is enabled in the cluster
                // config.
                if (logConfig.isLogEnabled()) {
                    return eventLogger.log(LogLevel.INFO,
                            String.format(Messages.get(Messages.LIMIT_WITHIN), value, limit));
                }

                return Futures.immediateFuture(null);
            }

            // Example with limit 100 and warningLimit 120: a value of 110 lands here and logs
            // WARN, and 130 falls through to ERROR. Neither path checks for repeats or the log
            // setting.
            if (value <= warningLimit) {
                String message = String.format(Messages.get(Messages.LIMIT_WARNING), value, limit);
                message += ". " + Messages.get(Messages.UPGRADE_HINT);
                return eventLogger.log(LogLevel.WARN, message);
            }

            String message = Messages.get(Messages.LIMIT_EXCEEDED) +
                    ". " +
                    String.format(Messages.get(Messages.LIMIT_WARNING), value, limit) +
                    ". " +
                    Messages.get(Messages.UPGRADE_HINT);

            return eventLogger.log(LogLevel.ERROR, message);

        } finally {
            // Runs on every return path, so the repeat check always compares against the
            // immediately preceding call.
            lastValue = value;
            lastLimit = limit;
        }
    }

    @Override
    public void sendMessage(@NotNull NodeStatus node, @NotNull MessageSink sink) {
        String sessionId = channel.getSessionId();
        // Without a session nothing is sent, and the call returns silently.
        if (sessionId == null) {
            return;
        }
        NodePage nodePage = NodePageFactory.create(node, context);
        LicenseStatusRequest request = new LicenseStatusRequest(nodePage, sink);
        // The response future goes to FutureUtils.logErrors rather than being returned, so the
        // caller cannot observe the outcome.
        FutureUtils.logErrors(channel.send(request, sessionId, Void.class).execute(new ResponseType<Void>(Void.class)));
    }

    @Override
    public void reportWarning() {
        // The future returned by log is not kept, so callers get no completion signal.
        eventLogger.log(LogLevel.WARN, Messages.get(Messages.REPORT_WARNING));
    }
}
