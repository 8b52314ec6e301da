package app.telnovio.ui;

import annotations.NotNull;

import app.tracing.recording.TraceRecording;
import app.tracing.state.TraceRecordingState;

import java.time.LocalDateTime;

/**
 * Derives the shown state of a recording: aborted and stopped recordings are over, as is one whose
 * end time has passed, one whose start time lies ahead waits, any other runs.
 */
public final class TraceStateResolver {

    private TraceStateResolver() {
    }

    public static @NotNull TraceRecordingState resolve(final @NotNull TraceRecording recording) {
        if (recording.isAborted()) {
            return TraceRecordingState.ABORTED;
        }
        if (recording.isStopped() || recording.getClientConfig().getEndTime().isBefore(LocalDateTime.now())) {
            return TraceRecordingState.FINISHED;
        }
        if (recording.getClientConfig().getStartTime().isAfter(LocalDateTime.now())) {
            return TraceRecordingState.WAITING;
        }
        return TraceRecordingState.RUNNING;
    }
}
