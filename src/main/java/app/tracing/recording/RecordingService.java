package app.tracing.recording;

import annotations.NotNull;
import annotations.Unmodifiable;
import com.google.common.base.Optional;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import download.DownloadService;
import futures.FutureFactory;
import traceconfig.ClientConfig;
import tracing.RecordingRegistry;
import futures.FutureUtils;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * This service can start, add and remove Trace Recordings and provide information about installed Trace Recordings.
 */

@LazySingleton
public class RecordingService {

    private final RecordingRegistry registry;
    private final FutureFactory notifier;
    private final TraceRecordingFactory recordingFactory;
    private final Provider<DownloadService> downloads;

    @Inject
    RecordingService(
                     final RecordingRegistry registry,
                     final FutureFactory notifier,
                     final TraceRecordingFactory recordingFactory,
                     final Provider<DownloadService> downloads) {
        this.registry = registry;
        this.notifier = notifier;
        this.recordingFactory = recordingFactory;
        this.downloads = downloads;
    }

    /**
     * Creates and registers a new recording, then blocks the caller until the notifier's future
     * completes.
     */
    public void startRecording(@NotNull final ClientConfig clientConfig) {
        registry.register(recordingFactory.createRecording(clientConfig));

        //wait for future
        FutureUtils.awaitFuture(notifier.create());
    }

    /**
     * Adds an existing recording instead of creating one, then waits the same way as
     * startRecording.
     */
    public void addRecording(@NotNull final TraceRecording recording) {
        registry.addRecording(recording);

        //wait for future
        FutureUtils.awaitFuture(notifier.create());
    }

    /**
     * Removes the recording here, then waits until the other nodes removed it too (which stops
     * their appenders) and until its files are deleted on every node, so a new recording of that
     * name starts with empty files.
     */
    public void removeRecording(@NotNull final TraceRecording recording) {
        registry.removeRecording(recording);

        //wait for notification
        FutureUtils.awaitFuture(notifier.remove(recording));
        FutureUtils.awaitFuture(downloads.get().delete(recording.getClientConfig().getName()));
    }

    /**
     * Stops the recording before its end time, then waits until the other nodes stopped their
     * copy.
     */
    public void stopRecording(@NotNull final TraceRecording recording) {
        recording.stop();

        //wait for notification
        FutureUtils.awaitFuture(notifier.create(recording.getClientConfig().getName()));
    }

    /**
     * The returned collections are marked unmodifiable. Changes go through the methods above,
     * which also wait for the notifier.
     */
    public @Unmodifiable Collection<TraceRecording> getAllRecordings() {
        return registry.getAllRecordings();
    }

    public @Unmodifiable Collection<TraceRecording> getStoppedRecordings() {
        return registry.getStoppedRecordings();
    }

    public @Unmodifiable Collection<TraceRecording> getActiveRecordings() {
        return registry.getActiveRecordings();
    }

    /**
     * Lookup is by client id, the same value used as the recording's file name.
     */
    public Optional<TraceRecording> findRecording(final @NotNull String clientId) {
        return registry.findRecording(clientId);
    }
}
