/*
 * Deletes a trace chunk file named in the request and sends back the boolean that deleteChunk
 * returns. Any exception from the deletion is logged at warn level and answered with FAILED. Null
 * arguments are rejected by the checks before the try block, so they are thrown rather than
 * answered.
 */
package tracing;

import annotations.NotNull;
import app.chunks.ChunkStore;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import app.tracing.TraceCleanUpChunkRequest;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceCleanUpChunkHandler implements RequestHandler<TraceCleanUpChunkRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceCleanUpChunkHandler.class);

    private final ChunkStore recorder;

    @Inject
    public TraceCleanUpChunkHandler(final ChunkStore recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handle(@NotNull final TraceCleanUpChunkRequest request, @NotNull final RequestResponse responseChannel, @NotNull final String clusterNodeId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");
        try {
            // The boolean result is sent back unchanged, and the constant false is passed through
            // as it stands.
            final boolean deletion = recorder.deleteChunk(request.getFileName(), false);
            responseChannel.sendResult(deletion);
        } catch (final Exception e) {
            LOG.warn("Exception in trace recording clean up chunk request handling", e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }
    }
}
