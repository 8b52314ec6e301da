package hooks;

import annotations.NotNull;
import app.response.ClassToken;
import app.tracing.TraceRecordingBatchRequest;
import app.tracing.TraceRecordingRequest;
import app.tracing.recording.TraceRecording;
import channel.Channel2;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import futures.FutureFactory;
import tracing.RecordingRegistry;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The {@link FutureFactory} of this node: sends the trace recordings of this node, with their
 * stopped and aborted state, to every other node of the cluster. The future completes once all
 * of them have answered; a node alone completes it at once.
 */
public class ShutdownHookImpl implements FutureFactory {

    private static final ClassToken<Void> NO_RESULT = new ClassToken<>(Void.class);

    private final Channel2 channel;
    private final Provider<RecordingRegistry> registry;

    @Inject
    public ShutdownHookImpl(final Channel2 channel, final Provider<RecordingRegistry> registry) {
        this.channel = channel;
        this.registry = registry;
    }

    @Override
    public @NotNull ListenableFuture<Void> create() {
        final TraceRecordingBatchRequest request = new TraceRecordingBatchRequest(registry.get().getAllRecordings());
        return channel.broadcast(request, Void.class, NO_RESULT, false);
    }

    @Override
    public @NotNull ListenableFuture<Void> create(@NotNull final String clientId) {
        final Optional<TraceRecording> recording = registry.get().findRecording(clientId);
        if (!recording.isPresent()) {
            return Futures.immediateFuture(null);
        }
        return channel.broadcast(new TraceRecordingRequest(recording.get(), false), Void.class, NO_RESULT, false);
    }

    @Override
    public @NotNull ListenableFuture<Void> remove(@NotNull final TraceRecording recording) {
        return channel.broadcast(new TraceRecordingRequest(recording, true), Void.class, NO_RESULT, false);
    }
}
