package app.tracing;

import app.tracing.recording.TraceRecording;
import request.Request;

/**
 * Sends one trace recording, with its stopped and aborted state, to another node.
 */
public class TraceRecordingRequest implements Request {

    private final TraceRecording recording;

    public TraceRecordingRequest(final TraceRecording recording) {
        this.recording = recording;
    }

    public TraceRecording getRecording() {
        return recording;
    }
}
