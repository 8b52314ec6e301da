package diagnostics;

import annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records that a node-internal event happened, in the {@code event-log} logger at debug level.
 */
public final class EventLog {

    private static final Logger log = LoggerFactory.getLogger("event-log");

    private EventLog() {
    }

    public static void record(final @NotNull String event) {
        log.debug("{}", event);
    }
}
