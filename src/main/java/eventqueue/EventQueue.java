package eventqueue;

import annotations.NotNull;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The queue of an event loop. {@link #offer} refuses events once the capacity is reached;
 * {@link #add} always queues, so a control event (e.g. a stop) gets in even when the queue is full.
 */
public class EventQueue<T> {

    private final LinkedBlockingDeque<T> queue = new LinkedBlockingDeque<>();
    private final int capacity;

    public EventQueue(final int capacity) {
        this.capacity = capacity;
    }

    /**
     * @throws QueueFullException when the queue holds capacity events or more
     */
    public void offer(@NotNull final T event) throws QueueFullException {
        if (queue.size() >= capacity) {
            throw new QueueFullException();
        }
        queue.add(event);
    }

    public void add(@NotNull final T event) {
        queue.add(event);
    }

    /**
     * Blocks until an event is available.
     */
    public @NotNull T take() throws InterruptedException {
        return queue.take();
    }

    /**
     * Discards all queued events.
     */
    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Thrown by {@link #offer} when the queue is full.
     */
    public static class QueueFullException extends Exception {
        public QueueFullException() {
            super("Event queue is full");
        }
    }
}
