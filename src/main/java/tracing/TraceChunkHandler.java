/*
 * Serves one chunk of a trace file from the ChunkStore. The file name and chunk index are taken
 * from the request, and the chunk bytes are sent back as the result. A CantReadException becomes a
 * FAILED status. Any other exception, including a null argument caught by the checks, propagates
 * to the caller.
 */
package tracing;

import annotations.NotNull;
import app.chunks.ChunkStore;
import app.dispatch.RequestHandler;
import messaging.MessageStatus;
import messaging.RequestResponse;
import download_error.CantReadException;
import app.tracing.TraceChunkRequest;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceChunkHandler implements RequestHandler<TraceChunkRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceChunkHandler.class);

    private final ChunkStore chunkStore;

    @Inject
    public TraceChunkHandler(final ChunkStore chunkStore) {
        this.chunkStore = chunkStore;
    }

    @Override
    public void handle(@NotNull final TraceChunkRequest request, @NotNull final RequestResponse responseChannel,
                       @NotNull final String clusterNodeId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseChannel, "Response must not be null");
        Preconditions.checkNotNull(clusterNodeId, "Sender must not be null");

        try {
            // intValue unboxes the index, so a null chunk index throws NullPointerException. That
            // is not caught here.
            final byte[] chunk = chunkStore.readChunk(request.getFileName(), request.getChunkIndex().intValue());
            responseChannel.sendResult(chunk);
        } catch (final CantReadException e) {
            LOG.warn("Handling chunk request failed: ", e);
            responseChannel.sendStatus(MessageStatus.FAILED);
        }
    }
}
