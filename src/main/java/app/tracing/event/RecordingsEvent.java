/*
 * Trace event holding a fixed list of recordings. The event loop stops each of them when it takes
 * this event.
 */
package app.tracing.event;

import static com.google.common.base.Preconditions.checkNotNull;

import annotations.NotNull;
import com.google.common.collect.ImmutableList;
import app.tracing.recording.TraceRecording;

/**
 * A {@link TraceEvent} carrying one or more {@link TraceRecording}s.
 */
public class RecordingsEvent implements TraceEvent {

    private final ImmutableList<TraceRecording> recordings;

    public RecordingsEvent(@NotNull final TraceRecording recording) {
        // Wraps a single recording, which is what the loop does when it finds one past its end
        // time.
        this(ImmutableList.of(recording));
    }

    public RecordingsEvent(@NotNull final ImmutableList<TraceRecording> recordings) {
        checkNotNull(recordings);
        this.recordings = recordings;
    }

    public ImmutableList<TraceRecording> getRecordings() {
        return recordings;
    }
}
