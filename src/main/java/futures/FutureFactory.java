package futures;

import annotations.NotNull;
import app.tracing.recording.TraceRecording;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Tells the other cluster nodes about a change of the trace recordings of this node. The returned
 * future completes once every node has answered.
 */
public interface FutureFactory {

    /**
     * Sends all recordings of this node.
     */
    @NotNull ListenableFuture<Void> create();

    /**
     * Sends the recording with the given client id (its name).
     */
    @NotNull ListenableFuture<Void> create(@NotNull String clientId);

    /**
     * Tells the other nodes that the recording was removed, so they remove it too.
     */
    @NotNull ListenableFuture<Void> remove(@NotNull TraceRecording recording);
}
