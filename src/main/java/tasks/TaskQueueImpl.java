/*
 * Keeps the node's trace recordings in a map keyed by client config name, in insertion order, with
 * every change and query done under the instance lock. Adding either stores a recording or, when a
 * different instance is already held under that name, copies the new one's abort or stop state
 * onto the held one. Removing stops the removed recording. Queries return immutable copies, so
 * callers can iterate while the map keeps changing.
 */
package tasks;

import annotations.NotNull;
import app.tracing.recording.TraceRecording;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import tracing.RecordingRegistry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link RecordingRegistry} of this node: recordings by name, in the order they were added.
 */
public class TaskQueueImpl implements RecordingRegistry {

    /**
     * Keyed by getClientConfig().getName(); a LinkedHashMap keeps insertion order, and replacing a
     * key keeps its place.
     */
    private final Map<String, TraceRecording> recordings = new LinkedHashMap<>();

    @Override
    public synchronized void register(@NotNull final TraceRecording recording) {
        // Overwrites any recording under the same name, unlike addRecording, which keeps the
        // instance already held.
        recordings.put(recording.getClientConfig().getName(), recording);
    }

    @Override
    public synchronized void addRecording(@NotNull final TraceRecording recording) {
        final TraceRecording existing = recordings.get(recording.getClientConfig().getName());
        // An absent name or the very same instance is simply stored; re-adding the held instance
        // changes nothing.
        if (existing == null || existing == recording) {
            recordings.put(recording.getClientConfig().getName(), recording);
            return;
        }
        // The held recording keeps writing its file; the copy only carries the state.
        if (recording.isAborted()) {
            existing.abort();
        } else if (recording.isStopped()) {
            existing.stop();
        }
        // Example: A is held as "x" and a copy B of "x" arrives aborted; A is aborted, B is
        // stopped, and the map still holds A.
        recording.stop();
    }

    @Override
    public void handleRecording(@NotNull final TraceRecording recording) {
        addRecording(recording);
    }

    @Override
    public synchronized void removeRecording(@NotNull final TraceRecording recording) {
        final String name = recording.getClientConfig().getName();
        // An unknown name removes nothing and stops nothing.
        final TraceRecording removed = recordings.remove(name);
        if (removed != null) {
            removed.stop();
        }
    }

    @Override
    public void abortAll() {
        // Iterates a snapshot and is not synchronized itself, so abort() runs outside the lock,
        // and recordings added meanwhile are not aborted.
        for (final TraceRecording recording : getAllRecordings()) {
            recording.abort();
        }
    }

    @Override
    public synchronized @NotNull Collection<TraceRecording> getAllRecordings() {
        return ImmutableList.copyOf(recordings.values());
    }

    @Override
    public synchronized @NotNull Collection<TraceRecording> getStoppedRecordings() {
        final ImmutableList.Builder<TraceRecording> stopped = ImmutableList.builder();
        for (final TraceRecording recording : recordings.values()) {
            if (recording.isStopped()) {
                stopped.add(recording);
            }
        }
        return stopped.build();
    }

    @Override
    public synchronized @NotNull Collection<TraceRecording> getActiveRecordings() {
        final ImmutableList.Builder<TraceRecording> active = ImmutableList.builder();
        for (final TraceRecording recording : recordings.values()) {
            // Exactly the complement of getStoppedRecordings over the same map.
            if (!recording.isStopped()) {
                active.add(recording);
            }
        }
        return active.build();
    }

    @Override
    public synchronized @NotNull Optional<TraceRecording> findRecording(@NotNull final String clientId) {
        // The id is looked up among the config names used as keys; an absent one gives
        // Optional.absent().
        return Optional.fromNullable(recordings.get(clientId));
    }
}
