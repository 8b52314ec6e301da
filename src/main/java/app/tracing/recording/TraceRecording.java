package app.tracing.recording;

import traceconfig.ClientConfig;
import tracing.Lifecycle;
import tracing.RecordingLifecycle;
import tracing.RecordingListener;

/**
 * Represents the logging component of the Tracing Infrastructure.
 *
 */
public interface TraceRecording extends RecordingLifecycle, RecordingListener, Lifecycle {

    /**
     * @return the stored {@link ClientConfig} for the User of this recording.
     */
    ClientConfig getClientConfig();

    /**
     * In FileTraceRecording an aborted recording also reports stopped, and neither state writes
     * packets.
     */
    boolean isStopped();

    boolean isAborted();
}
