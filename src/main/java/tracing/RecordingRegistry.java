package tracing;

import annotations.NotNull;
import app.tracing.recording.TraceRecording;
import com.google.common.base.Optional;

import java.util.Collection;

/**
 * Holds the trace recordings of this node, one per client id (the recording's name).
 */
public interface RecordingRegistry {

    /**
     * Registers a newly created recording.
     */
    void register(@NotNull TraceRecording recording);

    /**
     * Adds a recording known elsewhere (e.g. on another node). If a recording with the same name is
     * already held, that one keeps its file and takes over the stopped or aborted state.
     */
    void addRecording(@NotNull TraceRecording recording);

    /**
     * Applies a single recording sent by another node, the same way as {@link #addRecording}.
     */
    void handleRecording(@NotNull TraceRecording recording);

    void removeRecording(@NotNull TraceRecording recording);

    /**
     * Aborts every recording that is not stopped yet.
     */
    void abortAll();

    @NotNull Collection<TraceRecording> getAllRecordings();

    @NotNull Collection<TraceRecording> getStoppedRecordings();

    @NotNull Collection<TraceRecording> getActiveRecordings();

    @NotNull Optional<TraceRecording> findRecording(@NotNull String clientId);
}
