package app.tracing.event;

import com.google.common.util.concurrent.SettableFuture;

/**
 * A {@link TraceEvent} that triggers a stop of the currently running {@link TraceRecordingEventLoop}
 */
public class StopEvent implements TraceEvent {

    private final SettableFuture<Void> completion;

    /**
     * stop() passes the loop's own shutdown future here, which is completed once run() has left
     * its loop.
     */
    public StopEvent(final SettableFuture<Void> completion) {
        this.completion = completion;
    }

    public SettableFuture<Void> getCompletion() {
        return completion;
    }
}
