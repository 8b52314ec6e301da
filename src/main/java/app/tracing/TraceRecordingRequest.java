package app.tracing;

import app.tracing.recording.TraceRecording;
import request.Request;

/**
 * Sends one trace recording, with its stopped and aborted state, to another node, or tells it that
 * the recording was removed.
 */
public class TraceRecordingRequest implements Request {

    private final TraceRecording recording;
    private final boolean removed;

    public TraceRecordingRequest(final TraceRecording recording, final boolean removed) {
        this.recording = recording;
        this.removed = removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public TraceRecording getRecording() {
        return recording;
    }
}
