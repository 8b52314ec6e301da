package tasks;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs the trace recording event loop of this node.
 */
public interface TaskMonitor {

    /**
     * Starts the event loop on a thread of its own.
     */
    void start();

    /**
     * Requests the event loop to stop.
     *
     * @return a future that is set once the loop has stopped
     */
    ListenableFuture<Void> stop();
}
