package app.tracing;

import app.tracing.recording.TraceRecording;
import com.google.common.collect.ImmutableList;
import request.Request;

import java.util.Collection;

/**
 * Sends all trace recordings of a node, with their stopped and aborted state, to another node.
 */
public class TraceRecordingBatchRequest implements Request {

    private final TraceRecording[] recordings;

    public TraceRecordingBatchRequest(final Collection<TraceRecording> recordings) {
        this.recordings = recordings.toArray(new TraceRecording[0]);
    }

    public ImmutableList<TraceRecording> getRecordings() {
        return ImmutableList.copyOf(recordings);
    }
}
