package app.tracing.recording;

import traceconfig.ClientConfig;

/**
 * @see FileTraceRecording
 */
public interface TraceRecordingFactory {

    /**
     * Create the actual active recording.
     *
     * @param clientConfig the client trace config to create a new recording for.
     * @return a new trace recording logger for the given client trace config
     */
    TraceRecording createRecording(ClientConfig clientConfig);

    /**
     * Create a recording with the given aborted / stopped state.
     *
     * @param clientConfig the client trace config to create a new recording for.
     * @return a new trace recording logger for the given client trace config with the given aborted / stopped state.
     */
    TraceRecording createRecording(ClientConfig clientConfig, boolean aborted, boolean stopped);
}
