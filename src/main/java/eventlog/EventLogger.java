/*
 * Writes a message to the logger named "event-log" at the requested level: ERROR and WARN map
 * straight across, and anything else goes to info. It returns a future that is already complete,
 * so callers can chain on it without waiting.
 */
package eventlog;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes events (such as licence limit events) to the event log, the logger "event-log".
 */
@LazySingleton
public class EventLogger {

    private static final Logger EVENT_LOG = LoggerFactory.getLogger("event-log");

    public @NotNull ListenableFuture<Void> log(@NotNull final LogLevel level, @NotNull final String message) {
        switch (level) {
            case ERROR:
                EVENT_LOG.error(message);
                break;
            case WARN:
                EVENT_LOG.warn(message);
                break;
            // INFO lands here, as would any LogLevel constant without its own case.
            default:
                EVENT_LOG.info(message);
                break;
        }
        return Futures.immediateFuture(null);
    }
}
