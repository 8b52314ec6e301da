package config;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * Limit of the client and shared subscription queues and what a full queue drops.
 */
@LazySingleton
public class QueueConfig {

    /**
     * What a full queue does with one more message.
     */
    public enum Mode {
        /** The new message is dropped. */
        DISCARD,
        /** The oldest queued message is dropped to make room for the new one. */
        DISCARD_OLDEST
    }

    public static final long DEFAULT_MAX_QUEUE_SIZE = 1000;

    private final long maxQueueSize;
    private final Mode mode;

    @Inject
    public QueueConfig() {
        this(DEFAULT_MAX_QUEUE_SIZE, Mode.DISCARD);
    }

    public QueueConfig(final long maxQueueSize, final Mode mode) {
        this.maxQueueSize = maxQueueSize;
        this.mode = mode;
    }

    /**
     * The largest number of messages one queue holds.
     */
    public long getTimeout() {
        return maxQueueSize;
    }

    public Mode getMode() {
        return mode;
    }
}
