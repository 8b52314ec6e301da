package messagedrop;

import annotations.NotNull;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Told of every queued message that is dropped, e.g. because its payload is gone: logs it and
 * counts it.
 */
@LazySingleton
public class MessageDropHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageDropHandler.class);

    private final AtomicLong dropped = new AtomicLong();

    public void onDropped(@NotNull final String queueId, @NotNull final String topic, final int qos) {
        dropped.incrementAndGet();
        log.debug("Dropped a queued message with QoS {} on topic {} for queue {}.", qos, topic, queueId);
    }

    public long getDroppedCount() {
        return dropped.get();
    }
}
