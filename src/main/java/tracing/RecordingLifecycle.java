package tracing;

/**
 * The abnormal end of a trace recording.
 */
public interface RecordingLifecycle {

    /**
     * Ends the recording and marks it as aborted. Calling it again does nothing.
     */
    void abort();
}
